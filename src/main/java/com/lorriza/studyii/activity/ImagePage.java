/*
 * Shows a swipeable gallery of one main image plus morePicCount extra images. Each page is loaded
 * on a background thread from a cache or the network, copied into a private temp JPEG and decoded
 * at a sample size fitted to the screen. The Handler runs on the main thread; worker threads and
 * the custom pager and image view post numbered messages to it to show or hide the progress bar,
 * toggle the button bars, lock paging and report a finished save. Save copies the current page's
 * temp file into the public Pictures folder, Share hands that file to other apps through a
 * FileProvider, and Delete calls DBHandler and returns a new filename and count to the caller. The
 * bit, turi, mUrls and files arrays are sized in onCreate and indexed by pager position.
 */
package com.lorriza.studyii.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.Helper;
import com.lorriza.studyii.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ImagePage extends Activity implements View.OnClickListener {
	String mUrl = "";
	String title = "";
	/**
	 * Number of pictures beyond the main one; every per-page array has morePicCount + 1 slots, so
	 * a value of 2 gives three pages.
	 */
	int morePicCount = 0;					
	/**
	 * Passed through to DBHandler.DeletePicture; the Delete button is shown only when this is
	 * longer than 5 characters.
	 */
	String etc_params = "";
	String filename = "";
	/**
	 * Set on the UI thread when a save starts and cleared by the save runnable on each exit path,
	 * so a second tap on Save is ignored while one is running.
	 */
	boolean bSaving = false;
	/**
	 * Per-page URIs of the temp JPEGs under the app's private images folder; decode, save and
	 * cleanup all work through these paths.
	 */
	private Uri[] turi = null;
	/**
	 * Path of the temp file for the page being saved, set in onClick just before the save thread
	 * starts and read by that thread.
	 */
	private String temp_image_path;
	private CustomViewPager mPager;
	/**
	 * Decoded bitmap per page, written by loader threads and read on the UI thread; null means not
	 * loaded yet or already recycled, which Save and Share treat as "not downloaded yet".
	 */
	private Bitmap[] bit = null;
	private String[] mUrls = null;
	/**
	 * The same temp files as turi, kept as File objects for FileProvider.getUriForFile.
	 */
	private File[] files = null;
	boolean bMoved = false;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {    
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.image_page_adapter);        
        
        // A fresh launch reads the five values from the Intent extras; after recreation the same
        // keys come back from the Bundle written by onSaveInstanceState.
        if(savedInstanceState == null)
        {
        	Intent intent = getIntent();
			if(intent != null) { 
				mUrl = intent.getStringExtra("detail_image");
				title = intent.getStringExtra("title");
				morePicCount = intent.getIntExtra("MorePicCount", 0);
				etc_params = intent.getStringExtra("etc_params");
				filename = intent.getStringExtra("filename");
			}
        }
        else
        {
        	mUrl = savedInstanceState.getString("detail_image");
			title = savedInstanceState.getString("title");
			morePicCount = savedInstanceState.getInt("MorePicCount", 0);		
			etc_params = savedInstanceState.getString("etc_params");
			filename = savedInstanceState.getString("filename");
        }
        
        // The arrays must exist before the adapter is set, since getCount and every position index
        // assume length morePicCount + 1.
        turi = new Uri[morePicCount + 1];
        bit = new Bitmap[morePicCount + 1];
        mUrls = new String[morePicCount + 1];
        files = new File[morePicCount + 1];
        
        File fileDir = new File(getFilesDir(), "images");
		if(!fileDir.isDirectory())
		{
			fileDir.mkdirs();
		}
        
        for(int i = 0; i < (morePicCount + 1); i++)
        {
        	bit[i] = null;
        	turi[i] = null;
        	// The timestamp keeps temp files from separate launches apart; for example, page 1
        	// created at time T becomes temp_sns_image_1_T.jpg.
        	String filedir = "/temp_sns_image_" + i + "_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
        	files[i] = new File(fileDir, filedir);
        	turi[i] = Uri.fromFile(files[i]);
        	// Extra URLs are built by cutting the last four characters off mUrl and appending the
        	// index, so "a/b.jpg" yields "a/b_1.jpg" and "a/b_2.jpg".
        	if(i == 0)	
        		mUrls[i] = mUrl;
        	else
        		mUrls[i] = mUrl.substring(0, mUrl.length() - 4) + "_" + i + ".jpg";
        }
        
        findViewById(R.id.btnSave).setOnClickListener(this);
        findViewById(R.id.btnShare).setOnClickListener(this);
        if(etc_params.length() > 5)
        {
        	findViewById(R.id.btnDelete).setOnClickListener(this);
        	findViewById(R.id.btnDelete).setVisibility(View.VISIBLE);
        }else
        	findViewById(R.id.btnDelete).setVisibility(View.GONE);
        
        // Without mounted external storage there is nowhere to save, so both button bars are
        // hidden; handler cases 0, 5 and 6 check the same state before showing them.
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
        	findViewById(R.id.layoutSaveBtn).setVisibility(View.GONE);
        	findViewById(R.id.layoutBtn).setVisibility(View.GONE);
        }
        
        if(morePicCount < 1)
        	findViewById(R.id.slidingTxt).setVisibility(View.GONE);
        
        mPager = (CustomViewPager) findViewById(R.id.pager);
        mPager.setPagingEnabled(true);
        mPager.setHandler(handler);
        
        // Message 2 hides the progress bar, and message 10 attaches the adapter, which starts the
        // first page loads; both run from the message queue after onCreate returns.
        handler.sendEmptyMessage(2);
        handler.sendEmptyMessage(10);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the same keys onCreate reads back, so a recreated activity rebuilds the arrays
		// for the same images, though with new temp file names.
		outState.putString("detail_image", mUrl);
		outState.putString("title", title);
		outState.putInt("MorePicCount", morePicCount);
		outState.putString("etc_params", etc_params);
		outState.putString("filename", filename);
	}
    
    /**
     * Adapter built on the older View-based PagerAdapter callbacks; each page is one inflated
     * layout holding a CustomImageView.
     */
    private class PagerAdapterClass extends PagerAdapter 
    {
    	private LayoutInflater mInflater;    	

        public PagerAdapterClass(Context c){
            super();
            mInflater = LayoutInflater.from(c);            
        }

        @Override
        public int getCount() {
            return morePicCount + 1;
        }

        /**
         * Returns the page view immediately and fills the image later; the label shows position +
         * 1 over the total, so position 2 of three pages reads "3/3".
         */
        @Override
        public Object instantiateItem(View pager, final int position)
        {    
        	final View v = mInflater.inflate(R.layout.detailimage, null);
            
            ((TextView)v.findViewById(R.id.ImgCount)).setText( position + 1 + "/" + (morePicCount + 1));
            
            final CustomImageView imageView = new CustomImageView(ImagePage.this);
            imageView.setHandler(handler);
            
            RelativeLayout mpLayout = (RelativeLayout) v.findViewById(R.id.iv_detail_img); 
            RelativeLayout.LayoutParams pmlrp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);    
            pmlrp.alignWithParent = true;
            mpLayout.addView(imageView, pmlrp);            

            ((ViewPager) pager).addView(v, 0);
            
            // Loading may hit disk and network, so it runs off the UI thread; setDownloadImage
            // posts the bitmap back through runOnUiThread.
            Thread th = new Thread(new Runnable()
            {
            	@Override
				public void run() {
            		setDownloadImage(position, imageView);
				}            	
            });
            th.start();

            return v;
        }

        @Override
        public void destroyItem(View pager, int arg1, Object view) {
        	// Releasing the bitmap when the pager drops a page keeps memory bounded; returning to
        	// that page reloads it, and Save or Share report "not downloaded yet" until then.
        	if(bit[arg1] != null) {
				bit[arg1].recycle();
				bit[arg1] = null;
			}
            ((ViewPager) pager).removeView((View)view);
        }

        @Override
        public void finishUpdate(View arg0) {}

        @Override
        public boolean isViewFromObject(View pager, Object view) {
            // A page's key object is its inflated view, as returned by instantiateItem.
            return pager == view;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {}

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View arg0) {}
        
    }  
    
    /**
     * Runs on a worker thread started from onClick. It shows the progress bar with message 1,
     * copies the current temp file or, if that file is missing, downloads mUrl instead. It then
     * registers the copy with the MediaStore and the media scanner; each failure path hides the
     * progress bar and clears bSaving before returning.
     */
    private Runnable save = new Runnable() {
		public void run() {
			handler.sendEmptyMessage(1);
			
			// A millisecond timestamp as the name keeps repeated saves from overwriting each
			// other.
			String filename = String.valueOf(System.currentTimeMillis()) + ".jpg";
			File dirFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + getResources().getString(R.string.app_name));
			if(!dirFile.isDirectory())
				dirFile.mkdirs();
				
			Uri targetURI = Uri.fromFile(new File(dirFile.getPath(), filename));
			File targetFile = new File(targetURI.getPath());
			File sourceHashFile = new File(temp_image_path);
			
			if(sourceHashFile.exists())
			{
				FileInputStream fis = null;
				FileOutputStream fos = null;
				
				try
				{
					fis = new FileInputStream(sourceHashFile);
					fos = new FileOutputStream(targetFile);
					
					Helper.imageCopy(fis, fos);
					
					fos.flush();
					fis.close();
					fos.close();
				}
				catch(Exception e)
				{
					handler.sendEmptyMessage(2);
					bSaving = false;
					return;
				}
				finally
				{
					try {
						if(fis != null)
							fis.close();
						if(fos != null)
							fos.close();
					} catch (IOException e) { }
				}
			}
			else
			{
				FileOutputStream fos = null;
				InputStream is = null;
				try
				{						
					is = (new URL(mUrl)).openStream();
					fos = new FileOutputStream(targetFile);
					
					Helper.imageCopy(is, fos);
					
					fos.flush();
					is.close();
					fos.close();
				}
				catch(MalformedURLException e)
				{
					handler.sendEmptyMessage(2);
					bSaving = false;
					return;
				}
				catch(IOException e)
				{
					handler.sendEmptyMessage(2);
					bSaving = false;
					return;
				}
				finally
				{
					if(fos != null)
					{
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if(is != null)
					{
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}				
			
			// Inserting a MediaStore row and broadcasting a scan request let gallery apps list the
			// new file.
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, targetFile.getAbsolutePath());
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			values.put(MediaStore.Images.Media.TITLE, getResources().getString(R.string.app_name));
			
			getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, targetURI));
			
			bSaving = false;
			
			// Hides the progress bar, then message 8 shows the "saved" toast.
			handler.sendEmptyMessage(2);
			handler.sendEmptyMessage(8);
		}
	};
    
    public void onClick(View v)
    {
		// Captured once as final so the delete worker acts on the page that was showing when the
		// button was tapped, even if the user swipes afterwards.
		final int curItem = mPager.getCurrentItem();	

		switch(v.getId()) {
			case R.id.btnSave:
				if(bSaving)
					return;
				
				// A null bitmap means this page has not finished loading, so the user is asked to
				// wait instead of saving.
				if(bit[curItem] == null)
				{
					waitMore();
				}
				else
				{
					bSaving = true;
					
					// Must be set before the thread starts because the save runnable reads it.
					temp_image_path = turi[curItem].getPath();
					Thread th = new Thread(save);
		            th.start();
				}
				break;
			case R.id.btnShare:
			{
				if(bit[curItem] == null)
				{
					waitMore();
				}
				else
				{
					Intent i = new Intent();
					i.setAction(Intent.ACTION_SEND);
					i.setType("image/jpeg");
					Uri uri = null;
					try
					{
						// getUriForFile throws IllegalArgumentException when the file lies outside
						// the provider's configured paths; in that case uri stays null.
						uri = FileProvider.getUriForFile(this, "com.lorriza.studyii.fileprovider", files[curItem]);
					}
					catch(IllegalArgumentException e)
					{
						
					}
					
					i.putExtra(Intent.EXTRA_STREAM, uri);
					startActivity(Intent.createChooser(i, getResources().getString(R.string.chooseshare)));
				}
			}
				break;
			case R.id.btnDelete:
			{
				// Nothing is deleted unless the positive button is pressed.
				new AlertDialogBuilder(this)
			    .setTitle("해당 이미지를 삭제하시겠습니까?")    
			    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
						
						// Delete Image
						Thread th = new Thread(new Runnable(){
							@Override
							public void run() {
								// The server call runs on a worker thread; the result is applied
								// on the UI thread, which then finishes the activity.
								DBHandler.DeletePicture("http://db.example", curItem, filename, morePicCount, etc_params);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Returns the new cover filename and a count reduced by
										// one. With no extra pictures a placeholder path is sent;
										// otherwise the last four characters are replaced, so
										// "p.jpg" becomes "p1.jpg".
										Intent i = new Intent();
										if(morePicCount == 0)
											filename = "../../../nophoto.jpg";
										else
											filename = filename.substring(0, filename.length() - 4) + "1.jpg";
										i.putExtra("FileName", filename);
										i.putExtra("MorePicCount", morePicCount - 1);
										setResult(RESULT_OK, i);
										
										finish();
									}
								});
							}
						});						

						th.start();
					}
				})
			    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();			
					}
				})
	            .show();
			}
			break;
		}
    }
    
    public void waitMore()
    {
    	new AlertDialogBuilder(this)
        .setTitle("Warning")    
        .setMessage(getResources().getString(R.string.notyetdownloaded))
        .setPositiveButton(getResources().getString(R.string.confirm), null)
        .show();
    }
    
    /**
     * Created on the main thread, so every message runs there: 10 attaches the adapter, 0 toggles
     * both button bars, 1 and 2 show and hide the progress bar, 5 locks paging and hides the
     * controls, 6 unlocks paging and shows them, and 8 shows a toast.
     */
    private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10:
				{
					mPager.setAdapter(new PagerAdapterClass(getApplicationContext()));
					mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()  {     
			               
			               @Override 
			               public void onPageScrollStateChanged(int arg0) {}          
			               @Override 
			               public void onPageScrolled( int arg0,float arg1,int arg2) {}  
			               @Override
			               public void onPageSelected(int arg0) {}  
			          });
				}
				break;
			case 0:
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		        {
		        	// Each bar flips on its own, so the two stay in step only while they start in
		        	// the same state.
		        	if(findViewById(R.id.layoutSaveBtn).getVisibility() == View.VISIBLE)
		        		findViewById(R.id.layoutSaveBtn).setVisibility(View.GONE);
		        	else
		        		findViewById(R.id.layoutSaveBtn).setVisibility(View.VISIBLE);
		        	
		        	if(findViewById(R.id.layoutBtn).getVisibility() == View.VISIBLE)
		        		findViewById(R.id.layoutBtn).setVisibility(View.GONE);
		        	else
		        		findViewById(R.id.layoutBtn).setVisibility(View.VISIBLE);
		        }
				break;
			case 1:
				{
					ProgressBar prg = ((ProgressBar)findViewById(R.id.loading));
					prg.setVisibility(View.VISIBLE);
				}
				break;
				
			case 2:
				{
					ProgressBar prg = ((ProgressBar)findViewById(R.id.loading));
					prg.setVisibility(View.GONE);
				}
				break;
				
			case 5:
				{
					// Re-selecting the current page settles the pager on it before paging is
					// disabled.
					mPager.setCurrentItem(mPager.getCurrentItem());
					mPager.setPagingEnabled(false);
					findViewById(R.id.slidingTxt).setVisibility(View.GONE);
					if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			        {
						findViewById(R.id.layoutSaveBtn).setVisibility(View.GONE);
			        	findViewById(R.id.layoutBtn).setVisibility(View.GONE);
			        }
				}
				break;
			case 6:
				{
					mPager.setPagingEnabled(true);
					// The swipe hint is shown again only when there is more than one page.
					if(morePicCount > 0)
						findViewById(R.id.slidingTxt).setVisibility(View.VISIBLE);
					if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			        {
						findViewById(R.id.layoutSaveBtn).setVisibility(View.VISIBLE);
			        	findViewById(R.id.layoutBtn).setVisibility(View.VISIBLE);
			        }
				}
				break;
			case 8:
				Toast.makeText(ImagePage.this, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	/**
	 * Runs on a loader thread. A bitmap already held is posted to the view at once. Otherwise the
	 * file comes from the cache if Helper.getCacheImageFileName finds it, or from
	 * Helper.downloadToCache if not. Either way it is copied into the page's temp file, which Save
	 * and Share also use, and decoded from that copy.
	 */
	public void setDownloadImage(final int position, final CustomImageView imageView)
	{		
		if(bit[position] != null)
		{
			runOnUiThread(new Runnable() {
				public void run() { 
					if(imageView != null)
						imageView.setImageBitmap(bit[position]);
				}
			});
			return;
		}
		{
			// One-element array used as an out parameter for the cache path.
			String[] resultPath = new String[1];
			if(Helper.getCacheImageFileName(mUrls[position], this, resultPath)) 
			{
				FileInputStream fis = null;
				FileOutputStream fos = null;
				
				try 
				{
					fis = new FileInputStream(resultPath[0]);
					fos = new FileOutputStream(turi[position].getPath());
					
					Helper.imageCopy(fis, fos);
					
					fos.flush();
					fos.close();
					fos = null;
					fis.close();
					fis = null;
					
					BitmapFactory.Options opts;
			        DisplayMetrics metrics = new DisplayMetrics();
	    			getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    				    			
	    			opts = new BitmapFactory.Options();
	    			int width = metrics.widthPixels;
	    			int height = metrics.heightPixels;
	    			
	    			// The first pass reads only the image dimensions without allocating pixels;
	    			// the stream is reopened because that pass consumed it.
	    			opts.inJustDecodeBounds = true;
	    			fis = new FileInputStream(turi[position].getPath());
					BitmapFactory.decodeStream(fis, null, opts);
					fis.close();
					fis = null;
					
					fis = new FileInputStream(turi[position].getPath());
	    			
	    			// Ratio of image pixels to screen pixels. For example, 4000x3000 on a
	    			// 1080x1920 screen gives 12,000,000 / 2,073,600 ≈ 5.79, which truncates to 5
	    			// and gives a sample size of 2.
	    			float ratio = (float)opts.outHeight * opts.outWidth / ((float)width * height);
	    			
	    			opts.inSampleSize = getSampleSize((int) ratio);
	    			opts.inJustDecodeBounds = false;// 이미지 데이터를 얻기 위해서 false 설정 한다.
	    			bit[position] = BitmapFactory.decodeStream(fis, null, opts);
	    					    			
	    			fis.close();
					fis = null;
				} 
				catch (Exception e) 
				{
				} 
				finally 
				{
					// Streams are set to null after a normal close, so these blocks close only
					// what an exception left open.
					if(fis != null) 
					{
						try 
						{
							fis.close();
							fis = null;
						} 
						catch (IOException e) { }
					}
					
					if(fos != null) 
					{
						try 
						{
							fos.close();
							fos = null;
						} 
						catch (IOException e) { }
					}
				}
			}
			else
			{
				// Same copy-and-decode steps as the cached branch, starting from the freshly
				// downloaded file.
				String[] tempImage = new String[1];
				Helper.downloadToCache(mUrls[position], this, tempImage);
				
				FileOutputStream fosTemp = null;
				FileInputStream fisTemp = null;
				
				try 
				{
					fisTemp = new FileInputStream(tempImage[0]);
					fosTemp = new FileOutputStream(turi[position].getPath());
					
					Helper.imageCopy(fisTemp, fosTemp);
					
					fosTemp.flush();
					fosTemp.close();
					fosTemp = null;
					fisTemp.close();
					fisTemp = null;
					
					BitmapFactory.Options opts;
			        DisplayMetrics metrics = new DisplayMetrics();
	    			getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    			int width = metrics.widthPixels;
	    			int height = metrics.heightPixels;
	    			
	    			opts = new BitmapFactory.Options();
	    			
	    			opts.inJustDecodeBounds = true;
	    			fisTemp = new FileInputStream(turi[position].getPath());
					BitmapFactory.decodeStream(fisTemp, null, opts);
					fisTemp.close();
					fisTemp = null;
					
					fisTemp = new FileInputStream(turi[position].getPath());
	    			
	    			float ratio = (float)opts.outHeight * opts.outWidth / ((float)width * height);
	    			
	    			opts.inSampleSize = getSampleSize((int) ratio);
	    			opts.inJustDecodeBounds = false;// 이미지 데이터를 얻기 위해서 false 설정 한다.
	    			bit[position] = BitmapFactory.decodeStream(fisTemp, null, opts);
	    			
	    			fisTemp.close();
					fisTemp = null;
				} 
				catch (Exception e) 
				{
				} 
				finally 
				{
					if(fisTemp != null) 
					{
						try 
						{
							fisTemp.close();
							fisTemp = null;
						} 
						catch (IOException e) { }
					}
					
					if(fosTemp != null) 
					{
						try 
						{
							fosTemp.close();
							fosTemp = null;
						} 
						catch (IOException e) { }
					}
				}
			}			
			
			// Posted even when decoding failed, in which case the view receives a null bitmap.
			runOnUiThread(new Runnable() {
				public void run() { 
					if(imageView != null)
						imageView.setImageBitmap(bit[position]);
				}
			});
		}		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();				//상단 알림바 제거.	
	}
	
	@Override
	public void onDestroy()
	{
		// Recycles each bitmap and deletes each temp file, so shared and saved-from copies in the
		// private folder last only as long as this activity.
		for(int i = 0; i < morePicCount + 1; i++)
		{
			if(bit[i] != null) {
				bit[i].recycle();
				bit[i] = null;
			}
			
			File file = new File(turi[i].getPath());
			if(file.exists())
				file.delete();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Maps the truncated area ratio to BitmapFactory's inSampleSize; each doubling of the sample
	 * size cuts the pixel count by four. Ratios 0–3 give 1, 4–7 give 2, 8–15 give 4, and anything
	 * larger gives 8.
	 */
	public int getSampleSize(int ratio) {
		int size = 1;
		switch(ratio) {	
		case 0:
		case 1:
		case 2:
		case 3:
			size = 1;
			break;
		
		case 4:
		case 5:
		case 6:
		case 7:
			size = 2;
			break;
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
			size = 4;
			break;
		
		default:
			size = 8;
			break;
		}
		
		return size;
	}
}
