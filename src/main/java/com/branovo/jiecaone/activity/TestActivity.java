/*
 * Debug screen whose buttons open other screens with fixed sample input or run one action each.
 * The actions are: opening a GIF or a very tall image in the big-picture viewer, opening comment
 * details, starting or cancelling authorization through methods inherited from BaseActivity, and
 * emptying the image cache directory. The cache wipe resolves the directory path through
 * StorageUtil, then deletes the directory's plain files on a new background thread so the UI
 * thread is not blocked. A static helper also turns a URL into a string usable as a file name.
 */
package com.branovo.jiecaone.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.branovo.jiecaone.R;
import com.branovo.jiecaone.utils.Constants;
import com.branovo.jiecaone.utils.LogUtil;
import com.branovo.jiecaone.utils.StorageUtil;

import java.io.File;

public class TestActivity extends BaseActivity {

    private Context mContext = this;

    private Button testGif;
    private Button testImage;
    private Button testClearSDcardCache;
    private Button testCommend;
    private Button testSinaWeiboForward;
    private Button testDoAuthorize;
    private Button testCancelAuthorize;
    private Button testBrowserMultiImage;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below; otherwise those calls return
        // null and setOnClickListener throws.
        setContentView(R.layout.test);
        
        testGif = (Button)findViewById(R.id.bt_test_gif);
        testGif.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                String uriString = "http://ww1.sinaimg.cn/bmiddle/62037b5ajw1e2nwosrqx1g.gif";
                Intent i = new Intent();
                i.setData(Uri.parse(uriString));
                // The media-type extra marks the URI as a GIF, using the same Constants key that
                // the image button below sets to TYPE_IMAGE.
                i.putExtra(Constants.INTENT_MEDIA_TYPE, Constants.TYPE_GIF);
                i.setClass(TestActivity.this, BrowserBigPicActivity.class);
                startActivity(i);
            }
        });

        testImage = (Button)findViewById(R.id.bt_test_image);
        testImage.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                String uriString = "http://ww4.sinaimg.cn/bmiddle/9c819600jw1e2nwrxir93j.jpg";
                Intent i = new Intent();
                i.setData(Uri.parse(uriString));
                i.putExtra(Constants.INTENT_MEDIA_TYPE, Constants.TYPE_IMAGE);
                // These are fixed dimensions sent with the URL: a height of 3980 against a width
                // of 440, about nine times taller than wide.
                i.putExtra(Constants.PIC_WIDTH, 440);
                i.putExtra(Constants.PIC_HEIGHT, 3980);
                i.setClass(TestActivity.this, BrowserBigPicActivity.class);
                startActivity(i);
            }
        });
        
        testClearSDcardCache = (Button)findViewById(R.id.bt_test_clear_sdcard_cache);
        testClearSDcardCache.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The helper only uses the context to look up the cache directory path before its
                // worker thread starts.
                clearImgFileCache(getApplicationContext());                    
            }
        });
        
        testCommend = (Button)findViewById(R.id.bt_test_commend);
        testCommend.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                String uriString = "http://ww4.sinaimg.cn/bmiddle/9c819600jw1e2nwrxir93j.jpg";
                Intent i = new Intent();
                i.setData(Uri.parse(uriString));
                i.putExtra(Constants.INTENT_MEDIA_TYPE, Constants.TYPE_IMAGE);
                i.setClass(TestActivity.this, CommentDetailsActivity.class);
                startActivity(i);
            }
        });
        
        testSinaWeiboForward = (Button)findViewById(R.id.bt_test_sinaweibo_forward);
        testSinaWeiboForward.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {

            }
        });
        
        testDoAuthorize = (Button)findViewById(R.id.bt_test_do_authorize);
        testDoAuthorize.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The literal is passed straight to BaseActivity.doAuthorize. CommentListAdapter
                // calls the same method with a prompt string from resources.
                doAuthorize("test");
            }
        });
        
        testCancelAuthorize = (Button)findViewById(R.id.bt_test_cancel_authorize);
        testCancelAuthorize.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                cancelAuthorize();
            }
        });
        
        testBrowserMultiImage = (Button)findViewById(R.id.bt_test_browser_multi_image);
        testBrowserMultiImage.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(TestActivity.this, ImageDetailActivity.class);
                startActivity(i);
            }
        });
    }
    
    /**
     * Returns null for null, empty or whitespace-only input. Otherwise every '/', ':' and '?'
     * becomes '_', so "a:b/c?d" gives "a_b_c_d". The trim is used only for the blank check, so
     * surrounding spaces stay in the result.
     */
    public static String getTempFileName(String url) {
        String tempFileName = null;
        if(url == null || "".equals(url.trim())) return tempFileName;
        tempFileName = url.replace('/', '_').replace(':', '_').replace('?', '_');
        return tempFileName;
    }
    
    /**
     * 清除图片文件缓存
     */
    public static void clearImgFileCache(Context context) {
        // The path is resolved on the calling thread, and only the String is captured by the
        // worker thread, so the thread keeps no Context.
        String defaultImgCachePath = StorageUtil.getDir(context.getApplicationContext());
        String imgDir = defaultImgCachePath;
        // The thread is started and never joined. The method returns before any file is deleted,
        // and callers get no signal when the work finishes.
        new Thread() {
            @Override
            public void run() {
                File imgDirFile = new File(imgDir);
                excuteClear(imgDirFile);
            }
        }.start();

    }

    /**
     * Deletes only regular files directly inside dirFile; subdirectories and their contents stay.
     * If the path is missing or is not a directory, fileLength stays 0 and the loop is skipped. A
     * null result from listFiles is also mapped to 0.
     */
    private static void excuteClear(File dirFile) {
        File file[] = null;
        int fileLength = 0;
        if (dirFile.exists() && dirFile.isDirectory()) {
            file = dirFile.listFiles();
            fileLength = (file == null) ? 0 : file.length;
        }

        int clearNum = 0;
        for (int i = 0; i < fileLength; i++) {
            File f = file[i];
            if (f.exists() && f.isFile()) {
                // The boolean result of delete is not checked, so clearNum counts the files delete
                // was called on.
                f.delete();
                clearNum++;
            }

        }
        
        // fileLength counts every listed entry, including subdirectories, while clearNum counts
        // only plain files. For example, a directory holding four files and one subdirectory logs
        // 5 and 4.
        LogUtil.d("cache_dev", "fileLength :" + fileLength + "needClearTotal :clearNum :" + clearNum);
    }
}
