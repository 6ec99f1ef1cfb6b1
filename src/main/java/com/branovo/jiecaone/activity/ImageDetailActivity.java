/*
 * Shows images full screen, one per page, in a ViewPager whose fragments each get one URL from
 * imgUrls. The fixed imageUrls array is copied into imgUrls in onCreate, and that list's size
 * becomes the fixed page count of the adapter. When a page is selected, a runnable on the handler
 * looks up that page's fragment and, if its image is not at the fit-to-width scale, loads the
 * image into the view again. Touch dispatch swallows IllegalArgumentException, and the static
 * fisrt flag is reset to true when the activity is destroyed.
 */
package com.branovo.jiecaone.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.branovo.jiecaone.R;
import com.branovo.jiecaone.control.image.ImageLoader;
import com.branovo.jiecaone.utils.DensityUtil;
import com.branovo.jiecaone.utils.LogUtil;
import com.branovo.jiecaone.view.TouchImageView;

import java.util.ArrayList;

public class ImageDetailActivity extends FragmentActivity {

	/**
	 * Fixed list of 39 image addresses, copied in order into imgUrls, so page position n shows
	 * entry n.
	 */
	public static final String[] imageUrls = new String[] {
	        "http://lh6.googleusercontent.com/-jZgveEqb6pg/T3R4kXScycI/AAAAAAAAAE0/xQ7CvpfXDzc/s1024/sample_image_01.jpg",
	        "http://lh4.googleusercontent.com/-K2FMuOozxU0/T3R4lRAiBTI/AAAAAAAAAE8/a3Eh9JvnnzI/s1024/sample_image_02.jpg",
	        "http://lh5.googleusercontent.com/-SCS5C646rxM/T3R4l7QB6xI/AAAAAAAAAFE/xLcuVv3CUyA/s1024/sample_image_03.jpg",
	        "http://lh6.googleusercontent.com/-f0NJR6-_Thg/T3R4mNex2wI/AAAAAAAAAFI/45oug4VE8MI/s1024/sample_image_04.jpg",
	        "http://lh3.googleusercontent.com/-n-xcJmiI0pg/T3R4mkSchHI/AAAAAAAAAFU/EoiNNb7kk3A/s1024/sample_image_05.jpg",
	        "http://lh3.googleusercontent.com/-X43vAudm7f4/T3R4nGSChJI/AAAAAAAAAFk/3bna6D-2EE8/s1024/sample_image_06.jpg",
	        "http://lh5.googleusercontent.com/-MpZneqIyjXU/T3R4nuGO1aI/AAAAAAAAAFg/r09OPjLx1ZY/s1024/sample_image_07.jpg",
	        "http://lh6.googleusercontent.com/-ql3YNfdClJo/T3XvW9apmFI/AAAAAAAAAL4/_6HFDzbahc4/s1024/sample_image_08.jpg",
	        "http://lh5.googleusercontent.com/-Pxa7eqF4cyc/T3R4oasvPEI/AAAAAAAAAF0/-uYDH92h8LA/s1024/sample_image_09.jpg",
	        "http://lh4.googleusercontent.com/-Li-rjhFEuaI/T3R4o-VUl4I/AAAAAAAAAF8/5E5XdMnP1oE/s1024/sample_image_10.jpg",
	        "http://lh5.googleusercontent.com/-_HU4fImgFhA/T3R4pPVIwWI/AAAAAAAAAGA/0RfK_Vkgth4/s1024/sample_image_11.jpg",
	        "http://lh6.googleusercontent.com/-0gnNrVjwa0Y/T3R4peGYJwI/AAAAAAAAAGU/uX_9wvRPM9I/s1024/sample_image_12.jpg",
	        "http://lh3.googleusercontent.com/-HBxuzALS_Zs/T3R4qERykaI/AAAAAAAAAGQ/_qQ16FaZ1q0/s1024/sample_image_13.jpg",
	        "http://lh4.googleusercontent.com/-cKojDrARNjQ/T3R4qfWSGPI/AAAAAAAAAGY/MR5dnbNaPyY/s1024/sample_image_14.jpg",
	        "http://lh3.googleusercontent.com/-WujkdYfcyZ8/T3R4qrIMGUI/AAAAAAAAAGk/277LIdgvnjg/s1024/sample_image_15.jpg",
	        "http://lh6.googleusercontent.com/-FMHR7Vy3PgI/T3R4rOXlEKI/AAAAAAAAAGs/VeXrDNDBkaw/s1024/sample_image_16.jpg",
	        "http://lh4.googleusercontent.com/-mrR0AJyNTH0/T3R4rZs6CuI/AAAAAAAAAG0/UE1wQqCOqLA/s1024/sample_image_17.jpg",
	        "http://lh6.googleusercontent.com/-z77w0eh3cow/T3R4rnLn05I/AAAAAAAAAG4/BaerfWoNucU/s1024/sample_image_18.jpg",
	        "http://lh5.googleusercontent.com/-aWVwh1OU5Bk/T3R4sAWw0yI/AAAAAAAAAHE/4_KAvJttFwA/s1024/sample_image_19.jpg",
	        "http://lh6.googleusercontent.com/-q-js52DMnWQ/T3R4tZhY2sI/AAAAAAAAAHM/A8kjp2Ivdqg/s1024/sample_image_20.jpg",
	        "http://lh5.googleusercontent.com/-_jIzvvzXKn4/T3R4t7xpdVI/AAAAAAAAAHU/7QC6eZ10jgs/s1024/sample_image_21.jpg",
	        "http://lh3.googleusercontent.com/-lnGi4IMLpwU/T3R4uCMa7vI/AAAAAAAAAHc/1zgzzz6qTpk/s1024/sample_image_22.jpg",
	        "http://lh5.googleusercontent.com/-fFCzKjFPsPc/T3R4u0SZPFI/AAAAAAAAAHk/sbgjzrktOK0/s1024/sample_image_23.jpg",
	        "http://lh4.googleusercontent.com/-8TqoW5gBE_Y/T3R4vBS3NPI/AAAAAAAAAHs/EZYvpNsaNXk/s1024/sample_image_24.jpg",
	        "http://lh6.googleusercontent.com/-gc4eQ3ySdzs/T3R4vafoA7I/AAAAAAAAAH4/yKii5P6tqDE/s1024/sample_image_25.jpg",
	        "http://lh5.googleusercontent.com/--NYOPCylU7Q/T3R4vjAiWkI/AAAAAAAAAH8/IPNx5q3ptRA/s1024/sample_image_26.jpg",
	        "http://lh6.googleusercontent.com/-9IJM8so4vCI/T3R4vwJO2yI/AAAAAAAAAIE/ljlr-cwuqZM/s1024/sample_image_27.jpg",
	        "http://lh4.googleusercontent.com/-KW6QwOHfhBs/T3R4w0RsQiI/AAAAAAAAAIM/uEFLVgHPFCk/s1024/sample_image_28.jpg",
	        "http://lh4.googleusercontent.com/-z2557Ec1ctY/T3R4x3QA2hI/AAAAAAAAAIk/9-GzPL1lTWE/s1024/sample_image_29.jpg",
	        "http://lh5.googleusercontent.com/-LaKXAn4Kr1c/T3R4yc5b4lI/AAAAAAAAAIY/fMgcOVQfmD0/s1024/sample_image_30.jpg",
	        "http://lh4.googleusercontent.com/-F9LRToJoQdo/T3R4yrLtyQI/AAAAAAAAAIg/ri9uUCWuRmo/s1024/sample_image_31.jpg",
	        "http://lh4.googleusercontent.com/-6X-xBwP-QpI/T3R4zGVboII/AAAAAAAAAIs/zYH4PjjngY0/s1024/sample_image_32.jpg",
	        "http://lh5.googleusercontent.com/-VdLRjbW4LAs/T3R4zXu3gUI/AAAAAAAAAIw/9aFp9t7mCPg/s1024/sample_image_33.jpg",
	        "http://lh6.googleusercontent.com/-gL6R17_fDJU/T3R4zpIXGjI/AAAAAAAAAI8/Q2Vjx-L9X20/s1024/sample_image_34.jpg",
	        "http://lh3.googleusercontent.com/-1fGH4YJXEzo/T3R40Y1B7KI/AAAAAAAAAJE/MnTsa77g-nk/s1024/sample_image_35.jpg",
	        "http://lh4.googleusercontent.com/-Ql0jHSrea-A/T3R403mUfFI/AAAAAAAAAJM/qzI4SkcH9tY/s1024/sample_image_36.jpg",
	        "http://lh5.googleusercontent.com/-BL5FIBR_tzI/T3R41DA0AKI/AAAAAAAAAJk/GZfeeb-SLM0/s1024/sample_image_37.jpg",
	        "http://lh4.googleusercontent.com/-wF2Vc9YDutw/T3R41fR2BCI/AAAAAAAAAJc/JdU1sHdMRAk/s1024/sample_image_38.jpg",
	        "http://lh6.googleusercontent.com/-ZWHiPehwjTI/T3R41zuaKCI/AAAAAAAAAJg/hR3QJ1v3REg/s1024/sample_image_39.jpg"
    };

    private ImagePagerAdpter mAdapter;
    private ViewPager pager;
    private ArrayList<String> imgUrls = new ArrayList<String>();
    /**
     * Static, so its value outlives this activity; onDestroy resets it to true so the next opening
     * starts from true.
     */
    public static boolean fisrt = true;
    /**
     * Screen width is the reference for the fit-to-width scale checked in onPageSelected.
     */
    private int screenWidth;
    private int screenHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.image_detail_pager);
		screenWidth = DensityUtil.getDisplayWidth(this);
		screenHeight = DensityUtil.getDisplayHeight(this);
		for(String img : imageUrls){
			imgUrls.add(img);
		}
		// The page count is taken once here, after imgUrls is filled; later changes to the list
		// would not change getCount.
		mAdapter = new ImagePagerAdpter(getSupportFragmentManager(), imgUrls.size());
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(mAdapter);
		final int pageMargin = (int) getResources().getDimension(R.dimen.image_detail_pager_margin);
		pager.setPageMargin(pageMargin);
		// Keeps one page on each side of the current page alive, so neighbouring fragments and
		// their views usually already exist when selected.
		pager.setOffscreenPageLimit(1);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(final int position) {
				// Posting with zero delay runs the check after the current message finishes
				// instead of inside the page-change callback.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// For FragmentStatePagerAdapter, instantiateItem returns the fragment
						// already held for this position, or creates one through getItem.
						Fragment f = (Fragment) mAdapter.instantiateItem(pager, position);
						// A fragment whose view has not been created yet cannot be inspected, so
						// the check is logged and skipped.
						if(f == null || (f.getView() == null)){
							LogUtil.e("tanqian", "if((TouchImageView) f.getView() == null) {");
							return ;
						}
						TouchImageView t = ((TouchImageView) f.getView().findViewById(R.id.imageView));
						// Worked case: screen width 1080 and bitmap width 540 give a fit scale of
						// 2.0; if the view is zoomed to, say, 3.0 the image is loaded again, while
						// a bitmap width of 0 skips the reload.
						if(t.getBitmapWidth() !=0 && t.getCurrentScale() != ((float)screenWidth)/t.getBitmapWidth()){
							ImageLoader.getInstance(ImageDetailActivity.this).load(imgUrls.get(position), t, null);
						}
					}
				}, 0);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	fisrt = true;
    }
    
	/**
	 * Created when the activity object is built, so the runnables posted from onPageSelected run
	 * on the main thread.
	 */
	private Handler mHandler = new Handler();
    private class ImagePagerAdpter extends FragmentStatePagerAdapter {
        private int mSize;
        public ImagePagerAdpter(FragmentManager fm, int size) {
            super(fm);
            this.mSize = size;
        }

        @Override
        public Fragment getItem(int position) {
        	// Each call makes a new fragment for the URL at that position; the adapter may call
        	// this again for pages it has released.
        	return ImageDetailFragment.newInstance(imgUrls.get(position));
        }

        @Override
        public int getCount() {
            return mSize;
        }
    }
    
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// An IllegalArgumentException thrown while dispatching a touch is logged and the event is
		// reported as not handled by returning false.
		try {
			return super.dispatchTouchEvent(ev);
		} catch (IllegalArgumentException ex) {
			LogUtil.e("tanqian", "ImageDetailActivity IllegalArgumentException ex");
		}
		return false;
	}
	
    @Override  
    public boolean onCreateOptionsMenu(Menu menu) {  
        // Adds a single menu item with id 1 and order 1.
        menu.add(0, 1, 1, "清除缓存");    
        return true;  
    } 
    
    @Override   
    public boolean onOptionsItemSelected(MenuItem item) {   
         switch (item.getItemId()) {   
         }   
         return true;   
    }    
}
