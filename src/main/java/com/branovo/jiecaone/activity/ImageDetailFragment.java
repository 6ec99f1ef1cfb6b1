/*
 * One page of the image viewer: a fragment that shows a single zoomable image, taking its address
 * from its arguments and handing it to the shared ImageLoader when the view is built.
 */
package com.branovo.jiecaone.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.branovo.jiecaone.R;
import com.branovo.jiecaone.control.image.ImageLoader;
import com.branovo.jiecaone.view.TouchImageView;

/**
 * 图片浏览的一页：一张由ImageLoader加载的可缩放图片
 */
public class ImageDetailFragment extends Fragment {

	private static final String EXTRA_URL = "url";

	/**
	 * The address goes into the arguments bundle rather than a field, so it is still there when
	 * the system recreates the fragment.
	 */
	public static ImageDetailFragment newInstance(String url) {
		ImageDetailFragment f = new ImageDetailFragment();
		Bundle args = new Bundle();
		args.putString(EXTRA_URL, url);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
		TouchImageView imageView = (TouchImageView) v.findViewById(R.id.imageView);
		ImageLoader.getInstance(getActivity()).load(getArguments().getString(EXTRA_URL), imageView, null);
		return v;
	}
}
