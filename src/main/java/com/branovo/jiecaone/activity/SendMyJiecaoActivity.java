/*
 * Lets the user write a text post, optionally with a picture, and uploads it in the background.
 * initViews wires up the editor, the emotion panel, the sync toggle and the picture controls.
 * onActivityResult fills picPath and the thumbnail from the camera or the gallery, or inserts the
 * text returned by FriendListActivity at the cursor. The send button checks the network and the
 * content, then sendContent posts the form through uploadTask, with this activity as the callback,
 * and finishes at once. emotionShown, toggleSoftInput and setEmotionPanelVisible keep the soft
 * keyboard and the emotion panel from showing together.
 */
package com.branovo.jiecaone.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.branovo.jiecaone.R;
import com.branovo.jiecaone.view.EmotionClickListener;
import com.branovo.jiecaone.view.EmotionPanel;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.message.BasicNameValuePair;

public class SendMyJiecaoActivity extends BaseActivity implements
		View.OnClickListener, com.ralnevio.v4.w.b {
	EditText contentEdit;
	TextView countText;
	ImageButton emotionButton;
	ImageButton addPicButton;
	/**
	 * Local path of the chosen picture: onActivityResult sets it, deleting or rejecting a picture
	 * resets it to "", and sendContent replaces it with the result of z.a(picPath, 500, ...).
	 */
	String picPath;
	private TextView titleText;
	Button sendButton;
	private Button syncButton;
	/**
	 * Starts true to match syncButton being selected in initViews; when true, sendContent sends
	 * the token, otherwise it sends an empty string.
	 */
	private boolean syncWeibo = true;
	ImageView thumbView;
	private ImageButton atButton;
	private File cameraFile;
	private Bitmap thumbBitmap;

	/**
	 * A result.a of 200 shows the given text, or a fixed string resource when that text is null or
	 * empty; any other value shows the same fixed message the send button uses when there is no
	 * network.
	 */
	private void showTaskError(com.ralnevio.v4.w.f result, String error) {
		if (result.a == 200) {
			com.ralnevio.v4.ac.e.a(
					this,
					TextUtils.isEmpty(error) ? getString(2131427353) : error);
		} else {
			com.ralnevio.v4.ac.e.a(this, 2131427352);
		}
	}

	/**
	 * Only one upload is tracked; sendContent cancels the previous task before it starts another.
	 */
	private com.ralnevio.v4.w.c uploadTask;

	private EmotionPanel emotionPanel;
	/**
	 * True means the next press of the emotion button will open the panel, not that the panel is
	 * open: it starts true with the panel hidden, toggleEmotion flips it, and closing the panel
	 * any other way sets it back to true.
	 */
	private boolean emotionShown = true;

	private void setEmotionPanelVisible(boolean visible) {
		if (emotionPanel != null) {
			emotionPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
			setPanelHidden(!visible);
		}
	}

	/**
	 * Sets the window's soft-input mode as well as calling the input method manager, so the
	 * requested state also holds when the window regains focus; hiding is skipped unless
	 * contentEdit is the active input target.
	 */
	final void toggleSoftInput(boolean show) {
		if (inputMethodManager != null && contentEdit != null) {
			if (show) {
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
								| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				inputMethodManager.showSoftInput(contentEdit, 0);
			} else {
				if (inputMethodManager.isActive(contentEdit)) {
					getWindow()
							.setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
											| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
					inputMethodManager.hideSoftInputFromWindow(
							contentEdit.getWindowToken(), 0);

				}
			}
		}
	}

	TextWatcher textWatcher = new ContentTextWatcher(this);

	Handler handler = new Handler();
	InputMethodManager inputMethodManager;

	private void initViews() {
		findViewById(R.id.show_action_item).setVisibility(View.VISIBLE);
		findViewById(R.id.refresh_view).setVisibility(View.GONE);

		sendButton = (Button) findViewById(R.id.send);
		sendButton.setText(2131427402);
		sendButton.setOnClickListener(this);

		titleText = (TextView) findViewById(R.id.title);
		titleText.setText(2131427401);
		com.ralnevio.v4.ac.z.a(getApplicationContext(), titleText,
				2130771993);

		contentEdit = (EditText) findViewById(R.id.content_edit);
		contentEdit.requestFocus();
		contentEdit.addTextChangedListener(textWatcher);
		contentEdit.setOnClickListener(this);
		// Returning false leaves the touch unconsumed, so the EditText still handles it and its
		// click listener can run.
		contentEdit.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		countText = (TextView) findViewById(R.id.text_count);

		emotionButton = (ImageButton) findViewById(R.id.btn_emotion);
		emotionButton.setOnClickListener(this);

		atButton = (ImageButton) findViewById(R.id.at_imageButton);
		atButton.setOnClickListener(this);

		addPicButton = (ImageButton) findViewById(R.id.add_pic);
		addPicButton.setOnClickListener(this);

		// The stub is inflated once here; the panel is filled and then hidden, so the screen opens
		// showing the keyboard rather than the emotions.
		emotionPanel = (EmotionPanel) ((ViewStub) findViewById(R.id.emotion_panel))
				.inflate().findViewById(R.id.emotion_panel_gridview);
		emotionPanel.setOnEmotionClickedListener(emotionClickListener);
		emotionPanel.loadEmotions();
		setEmotionPanelVisible(false);

		syncButton = (Button) findViewById(R.id.sync_caption);
		syncButton.setSelected(true);
		syncButton.setOnClickListener(this);

		thumbView = (ImageView) findViewById(R.id.thumb_view);
		thumbView.setOnClickListener(this);
	}

	boolean hasPic;

	/**
	 * Reads the editor text and the token; for non-empty text it builds the form fields, replaces
	 * any earlier upload task with a POST to the upload URL and finishes the activity without
	 * waiting for the result.
	 */
	private void sendContent() {

		String content = contentEdit.getText().toString();
		String token = com.ralnevio.v4.ad.b.c(SendMyJiecaoActivity.this).b();
		// If t.b throws, the token from ad.b.c(...).b() is sent unchanged.
		try {
			token = com.ralnevio.v4.ac.t.b(token);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only an exactly empty string stops here; the send handler has already rejected
		// whitespace-only text before this runs.
		if (TextUtils.isEmpty(content)) {
			com.ralnevio.v4.ac.z.a(this,
					getResources().getString(2131427400));
		} else {
			String autoReposted = "";
			if (syncWeibo) {
				autoReposted = token;
			}
			final String url = String
					.format("http://zhaojiecao.sinaapp.com/api/chastity.php?r=upload/create&imei=%s&network=%d&channel=%s&ver=%s",
							((JiecaoApplication) getApplication()).a(),
							((JiecaoApplication) getApplication()).e(),
							((JiecaoApplication) getApplication()).f(),
							((JiecaoApplication) getApplication()).d());
			if (uploadTask != null) {
				uploadTask.cancel(true);
			}
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("wuid",
					com.ralnevio.v4.ad.b.a(getApplicationContext())
							.a()));
			params.add(new BasicNameValuePair("nick",
					com.ralnevio.v4.ad.b.a(getApplicationContext())
							.b()));
			params.add(new BasicNameValuePair("content", content));
			params.add(new BasicNameValuePair("token", autoReposted));
			// The picture fields are added only when z.a(picPath, 500, ...) returns a non-empty
			// path; otherwise the post goes out as text only.
			if (!TextUtils.isEmpty(picPath)) {
				picPath = com.ralnevio.v4.ac.z.a(picPath, 500,
						getApplicationContext());

				if (!TextUtils.isEmpty(picPath)) {
					params.add(new BasicNameValuePair("pic", picPath));
					params.add(new BasicNameValuePair("pic_width", ""
							+ com.ralnevio.v4.ac.z.a(picPath)));
					params.add(new BasicNameValuePair("pic_height", ""
							+ com.ralnevio.v4.ac.z.b(picPath)));
				}
			}
			try {
				uploadTask = new com.ralnevio.v4.w.c(
						SendMyJiecaoActivity.this,
						new com.ralnevio.v4.aa.f(
								SendMyJiecaoActivity.this.getApplicationContext()));
				uploadTask.a(SendMyJiecaoActivity.this);
				com.ralnevio.v4.w.e param = new com.ralnevio.v4.w.e();
				param.a("url", url);
				param.a("httpmethod", "POST");
				uploadTask.a(params);
				uploadTask.execute(new com.ralnevio.v4.w.e[] { param });
			} catch (RejectedExecutionException e) {
				// A rejected execution is logged, and finish below still runs.
				com.ralnevio.v4.ac.m.d("RequestTask", e.getMessage());
			}
			finish();
		}

	}

	/**
	 * Opens a full-screen popup (-1 is MATCH_PARENT for both width and height) with camera and
	 * gallery buttons, plus a delete button only when hasPic is true; each button dismisses the
	 * popup before it acts.
	 */
	private void showPicMenu() {
		final View cameraMenu = LayoutInflater.from(SendMyJiecaoActivity.this)
				.inflate(2130903096, null);
		final PopupWindow pop = new PopupWindow(cameraMenu, -1, -1);
		Button delete_pic = (Button) cameraMenu
				.findViewById(R.id.delete_pic_btn);
		if (hasPic) {
			delete_pic.setVisibility(View.VISIBLE);
			delete_pic.setText("删除");
			delete_pic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deleting restores the add-picture button and clears hasPic and picPath, so
					// sendContent adds no picture fields.
					pop.dismiss();
					addPicButton.setVisibility(View.VISIBLE);
					thumbView.setVisibility(View.GONE);
					hasPic = false;
					picPath = "";

				}
			});
		} else {
			delete_pic.setVisibility(View.GONE);
		}
		Button get_pic_btn = (Button) cameraMenu
				.findViewById(R.id.get_pic_btn);
		get_pic_btn.setText("拍照");
		get_pic_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
				openCamera();
			}
		});
		Button change_pic_btn = (Button) cameraMenu
				.findViewById(R.id.change_pic_btn);
		change_pic_btn.setText("相册");
		change_pic_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
				openGallery();
			}
		});
		com.ralnevio.v4.ac.z.a(this, pop, true);
	}

	/**
	 * Goes on only when u.a() is true; otherwise it shows a string resource message. The target
	 * file sits in the directory from u.a(this) and is named from the current millisecond count
	 * followed by pic_upload.jpg, so each shot gets a new file.
	 */
	final void openCamera() {
		if (com.ralnevio.v4.ac.u.a()) {
			String appSdcardRoot = com.ralnevio.v4.ac.u
					.a(SendMyJiecaoActivity.this);
			cameraFile = new File(appSdcardRoot, System.currentTimeMillis()
					+ "pic_upload.jpg");
			if (!cameraFile.exists()) {
				try {
					// A failed createNewFile is only printed; the camera is still launched with
					// this path.
					cameraFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The path is also passed to s.a(...).d, and the camera branch of onActivityResult
			// rebuilds cameraFile from s.a(...).j() instead of reading this field.
			com.ralnevio.v4.ac.s.a(getApplicationContext())
					.d(cameraFile.getAbsolutePath());
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// With EXTRA_OUTPUT the camera writes the image to cameraFile, which is why the result
			// branch checks resultCode rather than data.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
			com.ralnevio.v4.ac.m.b("tanqian", "mFile = " + cameraFile);
			// Launch failures, such as no activity handling the intent, are caught and reported to
			// the user with a short message.
			try {
				startActivityForResult(intent,
						REQUEST_CODE_TAKE_PICTURE);
				com.ralnevio.v4.ac.a.c(this);
			} catch (Exception e) {
				com.ralnevio.v4.ac.z.a(SendMyJiecaoActivity.this,
						"无法获取相机");
			}
		} else {
			com.ralnevio.v4.ac.z.a(SendMyJiecaoActivity.this,
					getResources().getString(2131427366));
		}
	}

	final void openGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		try {
			startActivityForResult(intent,
					REQUEST_CODE_SELECT_PICTURE);
			com.ralnevio.v4.ac.a.c(this);
		} catch (Exception e) {
			com.ralnevio.v4.ac.z.a(SendMyJiecaoActivity.this,
					"无法获取相册");
			e.printStackTrace();
		}

	}

	/**
	 * The chosen names come back in the "frinds_list" extra, and onActivityResult inserts them at
	 * the cursor.
	 */
	final void pickFriends() {
		Intent intent = new Intent(this, FriendListActivity.class);
		this.startActivityForResult(intent, REQUEST_CODE_PICK_FRIENDS);
		com.ralnevio.v4.ac.a.c(this);
	}

	private EmotionClickListener emotionClickListener = new ContentEmotionClickListener(this);

	/**
	 * Reads emotionShown before flipping it: when true, the panel opens, the button changes its
	 * icon and the keyboard is hidden; when false, the panel closes, the themed icon returns and
	 * the keyboard is shown.
	 */
	private void toggleEmotion() {
		setEmotionPanelVisible(emotionShown);

		if (emotionShown) {
			emotionButton.setImageDrawable(getResources().getDrawable(
					2130837531));
		} else {
			emotionButton.setImageResource(com.ralnevio.v4.ac.z
					.b(getApplicationContext(),
							2130772031));
		}

		toggleSoftInput(!emotionShown);

		emotionShown = !emotionShown;
	}

	private static final int REQUEST_CODE_PICK_FRIENDS = 100;
	private static final int REQUEST_CODE_SELECT_PICTURE = 101;
	private static final int REQUEST_CODE_TAKE_PICTURE = 102;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean re = false;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			// Back on key-down closes an open emotion panel and consumes the event, resetting
			// emotionShown so the next button press opens the panel again; otherwise the default
			// handling runs.
			case KeyEvent.KEYCODE_BACK: {
				if (emotionPanel.getVisibility() == View.VISIBLE) {
					setEmotionPanelVisible(false);
					emotionButton.setImageResource(com.ralnevio.v4.ac.z
							.b(getApplicationContext(),
									2130772031));
					emotionShown = true;
					re = true;
				}

				break;
			}
			}
		}
		if (!re) {
			re = super.dispatchKeyEvent(event);
		}
		return re;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		com.ralnevio.v4.ac.m.d("tanqian", "requestCode = " + requestCode
				+ " resultCode = " + resultCode + " data = " + data);

		// Replaces the current selection with the returned text. For example, with "hi there" and
		// "there" selected (start 3, end 8) and "@a " returned, the result is "hi @a " with the
		// cursor at 3 + 3 = 6; with a plain cursor, start equals end and the text is simply
		// inserted.
		if (requestCode == REQUEST_CODE_PICK_FRIENDS && data != null) {
			int start = contentEdit.getSelectionStart();
			int end = contentEdit.getSelectionEnd();
			String original = contentEdit.getText().toString();
			String frindsList = data.getStringExtra("frinds_list");
			SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
			spannableStringBuilder.append(original, 0, start);
			spannableStringBuilder.append(frindsList);
			spannableStringBuilder.append(original, end, original.length());
			com.ralnevio.v4.ac.z.a(this,
					spannableStringBuilder);
			contentEdit.setText(spannableStringBuilder,
					TextView.BufferType.SPANNABLE);
			contentEdit.setSelection(start + frindsList.length());

		} else if (requestCode == REQUEST_CODE_SELECT_PICTURE && data != null) {
			// file URIs give the path directly; content URIs are resolved through the DATA column
			// of a query, and a missing or empty cursor clears picPath and returns before the
			// extension check.
			Uri uri = data.getData();
			com.ralnevio.v4.ac.m.b("tanqian", uri.toString());
			if (uri.getScheme().equalsIgnoreCase("file")) {
				picPath = uri.getPath();
				com.ralnevio.v4.ac.m.b("tanqian", "mImgUrl" + picPath);
			} else if (uri.getScheme().equalsIgnoreCase("content")) {
				Cursor cursor = getContentResolver().query(uri, null, null,
						null, null);
				if (cursor == null || !cursor.moveToFirst()) {
					if (cursor != null) {
						cursor.close();
					}
					picPath = "";
					return;
				}
				picPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				cursor.close();
				com.ralnevio.v4.ac.m.b("tanqian", "uri = " + picPath);
			}
			// Only names ending in .png or .jpg are accepted, compared in lower case: "photo.JPG"
			// passes, but "photo.jpeg" is rejected with a toast and picPath is cleared.
			if (picPath.toLowerCase().endsWith(".png")
					|| picPath.toLowerCase().endsWith(".jpg")) {
				try {
					// Decodes a 54 by 54 thumbnail. The views switch and hasPic is set only when
					// the thumbnail is non-null, and any Throwable, OutOfMemoryError included, is
					// logged and reported to analytics rather than propagated.
					thumbBitmap = com.ralnevio.v4.ac.z
							.a(picPath, 54, 54);
					if (thumbBitmap != null) {
						addPicButton.setVisibility(View.INVISIBLE);
						thumbView.setVisibility(View.VISIBLE);
						thumbView.setImageBitmap(thumbBitmap);
						hasPic = true;
					}
				} catch (Throwable e) {
					com.ralnevio.v4.ac.m.b("tanqian", "Throwable = " + e);
					e.printStackTrace();
					MobclickAgent.reportError(
							this,
							new com.ralnevio.v4.ac.l(e));

				}
			} else {
				Toast.makeText(this, "请上传png或jpg图片！", Toast.LENGTH_SHORT)
						.show();
				picPath = "";
			}
		} else if (requestCode == REQUEST_CODE_TAKE_PICTURE && resultCode == RESULT_OK) {
			com.ralnevio.v4.ac.m.b("tanqian", "mFile 0 = " + cameraFile);
			cameraFile = new File(com.ralnevio.v4.ac.s.a(
					getApplicationContext()).j());
			com.ralnevio.v4.ac.m.b("tanqian", "mFile 1 = " + cameraFile);
			if (cameraFile != null && cameraFile.exists()) {
				picPath = cameraFile.getAbsolutePath();
				com.ralnevio.v4.ac.m.b("tanqian", "uri = " + picPath);
				try {
					thumbBitmap = com.ralnevio.v4.ac.z
							.a(picPath, 54, 54);
					if (thumbBitmap != null) {
						thumbView.setVisibility(View.VISIBLE);
						addPicButton.setVisibility(View.INVISIBLE);
						thumbView.setImageBitmap(thumbBitmap);
						hasPic = true;
					}
				} catch (Throwable e) {
					e.printStackTrace();
					MobclickAgent.reportError(this,
							new com.ralnevio.v4.ac.l(e));
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.sync_icon:
		case R.id.sync_caption: {
			if (!syncWeibo) {
				syncButton.setSelected(true);
				syncWeibo = true;
			} else {
				syncButton.setSelected(false);
				syncWeibo = false;
			}
			break;
		}
		case R.id.back_btn: {
			finish();
			break;
		}
		// Tapping the editor closes the emotion panel, shows the keyboard and resets emotionShown,
		// as the back-key path does.
		case R.id.content_edit: {
			setEmotionPanelVisible(false);
			toggleSoftInput(true);
			emotionShown = true;
			emotionButton.setImageResource(com.ralnevio.v4.ac.z
					.b(getApplicationContext(), 2130772031));
			break;
		}
		case R.id.add_pic:
		case R.id.thumb_view:
			toggleSoftInput(false);
			showPicMenu();
			break;
		case R.id.at_imageButton: {
			MobclickAgent.onEvent(this, "button_@");
			// When p.a(this).a() returns false, the other a(...) overload is called with an
			// AtLoginCallback instead of opening the friend list; otherwise pickFriends runs
			// directly.
			if (!com.ralnevio.v4.ad.p.a(this).a()) {
				com.ralnevio.v4.ad.p.a(this).a(com.ralnevio.v4.ad.q.SINA,
						getResources().getString(2131427392),
						"launch_login_from_at", new AtLoginCallback(this));

			} else {
				pickFriends();
			}
			break;
		}
		case R.id.btn_emotion: {
			MobclickAgent.onEvent(this, "button_motion");
			toggleEmotion();
			break;
		}
		case R.id.send: {
			// Sending is refused when z.b.b reports NOTHING or when the trimmed text is empty, so
			// whitespace-only posts never reach sendContent.
			if (com.ralnevio.v4.z.b.b(getApplicationContext()) == com.ralnevio.v4.z.e.NOTHING) {
				Toast.makeText(this,
						getResources().getString(2131427352),
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (contentEdit.getText().toString().trim().length() == 0) {
				com.ralnevio.v4.ac.z.a(this, "发送内容不能为空！");
				return;
			} else {
				MobclickAgent.onEvent(this, "send_my_jiecao");
				sendContent();
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2130903099);
		initViews();
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (com.ralnevio.v4.ac.u
						.a()) {
					com.ralnevio.v4.ac.u
							.a(SendMyJiecaoActivity.this);
				}

			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// On return the editor regains focus and the keyboard is shown, except while the emotion
		// panel is open, so the two are not shown together.
		contentEdit.requestFocus();
		if (emotionPanel.getVisibility() != View.VISIBLE) {
			toggleSoftInput(true);
		}
	}

	@Override
	public void onTaskFinished(com.ralnevio.v4.w.f result) {
		// When result.c is set, it is cast to y.m and its b() value is passed to z.a; otherwise
		// showTaskError runs with a null message, which falls back to a fixed resource.
		if (result.c != null) {
			com.ralnevio.v4.ac.z.a(
					SendMyJiecaoActivity.this,
					((com.ralnevio.v4.y.m) result.c)
							.b());
		} else {
			showTaskError(result, null);
		}
	}
}
