/*
 * Lets the user pick the content types and download mode for offline reading, then starts or
 * cancels the offline download through DownloadUtils. The status label doubles as the state: its
 * start text means idle, and anything else means running. Options are locked while a download
 * runs. They are unlocked on cancel, or when onResume finds no download running. The chosen mode
 * is held only in which of two icons is visible, and getDownloadMode reads it back from there when
 * a download starts.
 */
package com.branovo.jiecaone.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnevio.v4.util.DownloadSettings;
import com.ralnevio.v4.util.NetworkType;
import com.ralnevio.v4.util.NetworkUtils;
import com.branovo.jiecaone.R;
import com.branovo.jiecaone.download.DownloadUtils;
import com.umeng.analytics.MobclickAgent;

public class OfflineDownloadActivity extends BaseActivity {

	private View startArea;
	TextView statusText;

	CheckBox checkBoxTexts, checkBoxImages;
	private CheckBox checkBoxVideos;

	private View selectAllRow, selectNoneRow;

	private View mode50View, mode100View;

	private DownloadReceiver receiver;

	private com.ralnevio.v4.task.RequestTask downloadTask;

	private boolean started = false;

	private Handler handler = new Handler();

	private void initViews() {
		startArea = findViewById(R.id.start_area);

		startArea.setOnClickListener(new StartClickListener(this));

		statusText = (TextView) findViewById(R.id.status_text);
		// Read once from settings here, and applied only after the mode icons are found below.
		String downloadMode = DownloadSettings.getInstance(this).getDownloadMode();

		checkBoxImages = (CheckBox) findViewById(R.id.checkbox_images);
		checkBoxImages.setChecked(DownloadSettings.getInstance(this).isDownloadImages());
		checkBoxImages.setOnCheckedChangeListener(new ImagesCheckListener(this));

		checkBoxVideos = (CheckBox) findViewById(R.id.checkbox_videos);
		checkBoxVideos.setChecked(DownloadSettings.getInstance(this).isDownloadVideos());
		checkBoxVideos.setOnCheckedChangeListener(new VideosCheckListener(this));

		checkBoxTexts = (CheckBox) findViewById(R.id.checkbox_texts);
		checkBoxTexts.setChecked(DownloadSettings.getInstance(this).isDownloadTexts());
		checkBoxTexts.setOnCheckedChangeListener(new TextsCheckListener(this));

		TextView titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText(R.string.offline_download);

		findViewById(R.id.download_button).setVisibility(View.GONE);

		mode50View = findViewById(R.id.mode_50_icon);
		mode100View = findViewById(R.id.mode_100_icon);
		selectAllRow = findViewById(R.id.select_all_row);
		selectNoneRow = findViewById(R.id.select_none_row);
		setDownloadMode(downloadMode);
		selectAllRow.setOnClickListener(new SelectAllClickListener(this));
		selectNoneRow.setOnClickListener(new SelectNoneClickListener(this));

		// status 1: a download is running; type 4 is a single picture set download
		if (DownloadUtils.getDownloadStatus(this) == 1 && DownloadUtils.getDownloadType(this) != 4) {
			// Only a running download of another type locks this screen; a running single-set
			// download leaves the options usable.
			statusText.setText("正在下载");
			disableOptions();
		} else {
			statusText.setText(R.string.offline_download_button_start);
		}
	}

	/**
	 * Any value other than DOWNLOAD_MODE_100 shows the 50 icon, so an unrecognised stored mode is
	 * treated as 50.
	 */
	private void setDownloadMode(String mode) {
		if (mode.equals("DOWNLOAD_MODE_100")) {
			mode50View.setVisibility(View.INVISIBLE);
			mode100View.setVisibility(View.VISIBLE);
		} else {
			mode50View.setVisibility(View.VISIBLE);
			mode100View.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * With mode50View visible this returns DOWNLOAD_MODE_50; in any other visibility it returns
	 * DOWNLOAD_MODE_100.
	 */
	private String getDownloadMode() {
		return mode50View.getVisibility() == View.VISIBLE ? "DOWNLOAD_MODE_50"
				: "DOWNLOAD_MODE_100";
	}

	/**
	 * Starting requires Wi-Fi, not just any network, and at least one checked type. For example,
	 * on Wi-Fi with only images checked, it starts with images true and videos and texts false.
	 * The label, selection state and options change before the download is started.
	 */
	final void toggleDownload() {
		if (statusText.getText().equals(getText(R.string.offline_download_button_start))) {

			if (NetworkUtils.getNetworkType(this) != NetworkType.WIFI) {
				com.ralnevio.v4.util.UiUtils.showToast(this,
						"请在Wi-Fi网络环境下进行离线下载");
			} else if (checkBoxTexts.isChecked() || checkBoxImages.isChecked()
					|| checkBoxVideos.isChecked()) {

				MobclickAgent.onEvent(this, "button_offline_download");
				statusText.setText("正在下载");
				startArea.setSelected(true);
				disableOptions();

				DownloadUtils.startOfflineDownload(this, getDownloadMode(),
						checkBoxImages.isChecked(), checkBoxVideos.isChecked(),
						checkBoxTexts.isChecked());
			} else {
				Toast.makeText(this, R.string.warning_no_data_type_selected,
						Toast.LENGTH_SHORT).show();
			}

		} else {
			// Cancelling unlocks the options and restores the start label without checking the
			// network.
			enableOptions();

			if (downloadTask != null) {
				downloadTask.cancel(true);
			}
			statusText.setText(R.string.offline_download_button_start);
			startArea.setSelected(false);
			DownloadUtils.cancelDownload(this);
		}
	}

	private void disableOptions() {
		checkBoxVideos.setEnabled(false);
		checkBoxTexts.setEnabled(false);
		checkBoxImages.setEnabled(false);

		selectAllRow.setEnabled(false);
		selectNoneRow.setEnabled(false);
	}

	final void enableOptions() {
		checkBoxVideos.setEnabled(true);
		checkBoxTexts.setEnabled(true);
		checkBoxImages.setEnabled(true);

		selectAllRow.setEnabled(true);
		selectNoneRow.setEnabled(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offline_download_acitivity);
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		com.ralnevio.v4.util.LogUtils.debug("appdev", "onResume DownloadUtils.getDownloadStatus(this) = " + DownloadUtils.getDownloadStatus(this));
		super.onResume();
		// Any status other than 1 means nothing is running. Stored download state is then reset
		// and the screen returns to its start state, for example after a download has finished.
		if(DownloadUtils.getDownloadStatus(this) != 1) {
			com.ralnevio.v4.util.LogUtils.debug("appdev", "offline_download_button_start");
			DownloadUtils.resetDownload(this);
			statusText.setText(R.string.offline_download_button_start);
			enableOptions();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Listens for done, failure and progress broadcasts while started; onStop unregisters it.
		receiver = new DownloadReceiver(this, this);
		receiver.addAction("com.branovo.jiecaone.download.action.on.all.download.done");
		receiver.addAction("com.branovo.jiecaone.download.action.download.fail");
		receiver.addAction("com.branovo.jiecaone.download.action.download.progress");
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(receiver);
	}
}
