/*
 * Lets the user pick a limited number of device photos from a grid and returns their paths to the
 * caller. onCreate lowers the limit by the caller's MorePicCount and configures the image loader.
 * init then queries MediaStore once into parallel folder and path lists and fills the adapter.
 * getGalleryPhotos rebuilds the visible list from those lists through the per-folder filter, and
 * the filter dialog swaps that list in place. Selection state lives in the adapter items plus
 * selected_index, which maps selection order to grid positions; the OK button packs the selected
 * items into the result intent.
 */
package com.lorriza.studyii.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorriza.studyii.R;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class CustomGalleryActivity extends AbsListViewBaseActivity
{
	String action;
    Handler handler;
    CustomGalleryAdapter adapter;
    Button btnGalleryOk;
	DisplayImageOptions defaultOptions;
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.gallery );

        Intent intent = getIntent();

        int nMorCount = intent.getIntExtra("MorePicCount", -1);
        
        // With no extra, the default -1 makes this subtract zero, so MAX_COUNT is unchanged; a
        // MorePicCount of 2 lowers it by 3. This must run before init, which resets selected_index
        // and sets the adapter limit from this value.
        MAX_COUNT -= nMorCount + 1;
        
        // The loader is configured before init because init builds the adapter, whose getView
        // starts loading thumbnails.
        initImageLoader();
        init();
    }

    @Override
    protected void onDestroy()
    {
        // Drops the disc and memory caches, then the adapter rows, then stops the loader;
        // imageLoader is nulled last so none of the earlier steps sees null.
        adapter.clearCache();
        adapter.clear();
        imageLoader.stop();
        imageLoader = null;
        super.onDestroy();
    }

    private void initImageLoader() 
	{
		// IN_SAMPLE_INT decodes at a power-of-two reduced size and RGB_565 uses two bytes per
		// pixel, which lets many thumbnails fit in memory; EXIF orientation is applied so photos
		// appear upright.
		defaultOptions = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.showImageOnLoading(R.drawable.loading_pic)
				.considerExifParams(true).cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// WeakMemoryCache lets the garbage collector reclaim cached bitmaps under memory pressure.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this)
				.defaultDisplayImageOptions(defaultOptions)
				.memoryCache(new WeakMemoryCache()).build();
		imageLoader.init(config);
	}
    
    
    private void init()
    {
    	for (int i = 0; i < MAX_COUNT; i++)
    	{
    		// A slot of -1 means no photo holds that selection order.
    		selected_index[i] = -1;
    	}
    	handler = new Handler();
        gridGallery = (GridView)findViewById( R.id.gridGallery );
        gridGallery.setFastScrollEnabled(true);
        adapter = new CustomGalleryAdapter(getApplicationContext(), imageLoader, this);

        // The adapter keeps its own limit, which defaults to 20; copying it here makes
        // changeSelection check the same reduced count used for selected_index.
        adapter.MAX_COUNT = MAX_COUNT;
        
        findViewById(R.id.llBottomContainer).setVisibility(View.VISIBLE);

        gridGallery.setOnItemClickListener(mItemMulClickListener); 
        ((GridView)gridGallery).setAdapter( adapter );

        btnGalleryOk = (Button)findViewById( R.id.btnGalleryOk );
        btnGalleryOk.setOnClickListener( mOkClickListener );
        
        ((Button)findViewById( R.id.btnGalleryFilter )).setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				// Folders are listed in HashSet iteration order, so the menu order is not fixed.
				Iterator<String> iterator = folder_set.iterator();
				final String[] items = new String[folder_set.size()];
				int nCount = 0;
				while(iterator.hasNext())
				{
					items[nCount] = iterator.next();
					nCount++;
				}
					
				new AlertDialogBuilder(CustomGalleryActivity.this)
				.setTitle(getResources().getString(R.string.choosefolder))
					
				.setItems(items, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						// show only the chosen folder
						Iterator<String> iterator = folder_set.iterator();
						while(iterator.hasNext())
						{
							// Every folder is switched off first so only the tapped one stays on;
							// addAll then replaces the grid and resets the selection count,
							// because grid positions change.
							folder_filter.put(iterator.next(), false);
						}
						folder_filter.put(items[whichButton], true);
						adapter.addAll(getGalleryPhotos());
					}
				})
				
				
				.setNegativeButton(getResources().getString(R.string.cancel), null).show();
				
			}
		});
        
        
        
        
        folder_set = new HashSet<String>();
        folder_filter = new HashMap<String, Boolean>();
        folder_list = new ArrayList<String>();
        path_list = new ArrayList<String>();
        
        try
        {
	        String [] proj={MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
	        
	        // Rows are sorted by _ID ascending, so the reverse in getGalleryPhotos puts the
	        // highest IDs first; managedQuery ties the cursor to the activity lifecycle.
	        Cursor mCursor =
	                managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj,
	                        null, null, MediaStore.Images.Media._ID);
	        if(mCursor != null)
	        {
	        	if(mCursor.getCount() > 0)
	        	{
	            	 while (mCursor.moveToNext())
	            	 {
	            		 
	            		int columnIndex = mCursor.getColumnIndex(MediaStore.Images.Media.DATA);
	            		mCursor.getString(columnIndex);
	        		     String pphotoURL = mCursor.getString(columnIndex);
	        		     // Keeps only the last directory name: "/sdcard/DCIM/Camera/a.jpg" becomes
	        		     // "/sdcard/DCIM/Camera", then "Camera". Two directories ending in the
	        		     // same name share one filter entry.
	        		     String folder_name = pphotoURL.substring(0, pphotoURL.lastIndexOf("/"));
	        		     folder_name = folder_name.substring(folder_name.lastIndexOf("/") + 1);
	        		     folder_set.add(folder_name);
	        		     // folder_list and path_list grow together, one entry per image at the
	        		     // same index, while folder_set holds each name once.
	        		     folder_list.add(folder_name);
	        		     path_list.add(pphotoURL);
			    	}
	        	}
	        }
	    }
        catch(Exception ex)
        {
        	// If a failure happens partway through the cursor, the rows already read stay in the
        	// lists and are shown.
        	ex.printStackTrace();
        	
        }
        Iterator<String> iterator = folder_set.iterator();
        while(iterator.hasNext())
        {
        	// Every folder starts visible; every name in folder_list gets a filter entry here,
        	// which getGalleryPhotos relies on when it unboxes the lookup result.
        	folder_filter.put(iterator.next(), true);
        }
        
        adapter.addAll( getGalleryPhotos() );
    }

    View.OnClickListener mOkClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
        	// The arrays follow grid order, not tap order, which travels separately in all_order.
        	// Example: picking grid position 5 and then position 2 gives paths [p2, p5] with
        	// orders [2, 1].
        	ArrayList<CustomGallery> selected = adapter.getSelected();

            String[] allPath		= new String[selected.size()];
            boolean[] all_first		= new boolean[selected.size()];	
            int[] all_index			= new int[selected.size()];	
            
            for (int i = 0; i < allPath.length; i++)
            {
                allPath[i] = selected.get( i ).sdcardPath;
                // At most one selected item has isFirst set: the first pick, or, once that pick is
                // deselected, the next new pick.
                all_first[i] = selected.get(i).isFirst;
                all_index[i] = selected.get(i).order;
            }

            

            Intent data = new Intent().putExtra( "all_path", allPath );
            data.putExtra( "all_first", all_first );
            data.putExtra("all_order", all_index);
            setResult( RESULT_OK, data );
            finish();
        }
    };

    AdapterView.OnItemClickListener mItemMulClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> l, View v,  int position, long id) {

        	// The clicked row view is passed in so its checkmark can be updated without redrawing
        	// the whole grid.
        	adapter.changeSelection(v, position);
        }
    };

    private ArrayList<CustomGallery> getGalleryPhotos()
    {
        // Rebuilding the list invalidates the stored grid positions, so the map from selection
        // order to position is emptied first.
        for (int nIndex = 0; nIndex < MAX_COUNT; nIndex++)
        {
        	selected_index[nIndex] = -1;
        }
    	ArrayList<CustomGallery> galleryList = new ArrayList<CustomGallery>();
    	for (int i = 0; i < folder_list.size(); i++)
    	{
    		// Only rows whose folder is switched on in folder_filter are added to the list.
    		if(folder_filter.get(folder_list.get(i)).booleanValue() == true)
    		{
    			CustomGallery item = new CustomGallery();
    			item.sdcardPath = path_list.get(i);
    			galleryList.add(item);
    		}
    	}
    	Collections.reverse(galleryList);
        return galleryList;
    }

    /**
     * Holds the visible CustomGallery items and the multi-select state. changeSelection keeps
     * selectionCount, isFirstSelected and the outer selected_index in step with each item's
     * isSeleted and order.
     */
    public class CustomGalleryAdapter extends BaseAdapter
    {
    	/**
    	 * init replaces this with the activity's reduced limit before any selection is made.
    	 */
    	int MAX_COUNT = 20;
    	private Context mContext;
    	private LayoutInflater infalter;
    	private ArrayList<CustomGallery> data = new ArrayList<CustomGallery>();
    	ImageLoader imageLoader;
		boolean isFirstSelected = false;
		int selectionCount = 0;
		CustomGalleryActivity cga = null;
		Dialog dlg = null;
        
        
        public CustomGalleryAdapter(Context c, ImageLoader imageLoader, CustomGalleryActivity cga)
        {
            infalter = (LayoutInflater) c.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            mContext = c;
            this.imageLoader = imageLoader;
            this.cga = cga;
        }

		@Override
        protected void finalize() throws Throwable 
        {
        	super.finalize();
        }

        
        
        @Override
        public int getCount()
        {
            return data.size();
        }

        @Override
        public CustomGallery getItem(int position)
        {
            return data.get( position );
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Sets only the isSeleted flags and redraws; selectionCount, order and selected_index are
         * left as they are.
         */
        public void selectAll( boolean selection )
        {
            for (int i = 0; i < data.size(); i++)
            {
                data.get( i ).isSeleted = selection;
            }
            notifyDataSetChanged();
        }

        public boolean isAllSelected()
        {
            boolean isAllSelected = true;

            for (int i = 0; i < data.size(); i++)
            {
                if( !data.get( i ).isSeleted )
                {
                    isAllSelected = false;
                    break;
                }
            }

            return isAllSelected;
        }

        public boolean isAnySelected()
        {
            boolean isAnySelected = false;

            for (int i = 0; i < data.size(); i++)
            {
                if( data.get( i ).isSeleted )
                {
                    isAnySelected = true;
                    break;
                }
            }

            return isAnySelected;
        }

        /**
         * Returns a new list in grid order; the items in it are the adapter's own objects.
         */
        public ArrayList<CustomGallery> getSelected()
        {
            ArrayList<CustomGallery> dataT = new ArrayList<CustomGallery>();

            for (int i = 0; i < data.size(); i++)
            {
                if( data.get( i ).isSeleted )
                {
                    dataT.add( data.get( i ) );
                }
            }

            return dataT;
        }

        public void addAll(ArrayList<CustomGallery> files)
        {
        	try
        	{
        		this.data.clear();
        		this.data.addAll( files );
        		// new items: nothing is picked yet (getGalleryPhotos cleared selected_index)
        		selectionCount = 0;
        		isFirstSelected = false;
        	}
        	catch(Exception ex)
        	{
        		ex.printStackTrace();
        	}

            notifyDataSetChanged();
        }


        public void changeSelection(View v, int position)
        {
        	// Deselect path: the position is removed and later slots shift left. Example:
        	// selected_index [7, 3, 9, -1] with orders 1, 2, 3; deselecting position 3 gives item
        	// 9 order 2 and leaves [7, 9, -1, -1].
        	if(data.get(position).isSeleted == true)
        	{
        		if(isFirstSelected == true && data.get(position).isFirst == true)
        		{
        			data.get(position).isFirst = false;
        			isFirstSelected = false;
        		}
        		data.get(position).isSeleted = false;
        		// drop the position from the selection order and renumber the later ones
        		for(int i = 0; i < MAX_COUNT; i++)
        		{
        			if(selected_index[i] == position)
        			{
        				for(int nIndex = i + 1; nIndex < MAX_COUNT; nIndex++)
        				{
        					// Empty slots hold -1; they are shifted without touching any item.
        					if(selected_index[nIndex] >= 0)
        					{
        						data.get(selected_index[nIndex]).order--;
        					}
        					selected_index[nIndex - 1] = selected_index[nIndex];
        				}
        				// The last slot is emptied because its value has already been copied one
        				// slot down.
        				selected_index[MAX_COUNT - 1] = -1;
        				break;
        			}
        		}
            	selectionCount--;
        	}
        	else
        	{	
        		// At the limit the tap only shows a dialog; no state changes, and the checkmark
        		// below is redrawn unchanged.
        		if(selectionCount >= MAX_COUNT)
        		{
        			 new AlertDialogBuilder(cga)
        			 .setTitle(getResources().getString(R.string.overfour))
        			
        			.setPositiveButton(getResources().getString(R.string.confirm), null)
        			.show();
        			
        		}
        		else
        		{
        			// When no item holds isFirst, this pick becomes the first one.
        			if(isFirstSelected == false)
            		{	
            			data.get(position).isFirst = true;
            			isFirstSelected = true;
            		}
            		data.get(position).isSeleted = true;
            		selectionCount++;
            		// order is 1-based and equals the new count, so its slot in selected_index is
            		// count - 1; the third pick, for example, gets order 3 in slot 2.
            		data.get(position).order = selectionCount;
            		selected_index[selectionCount - 1] = position;
        		}
        		
        	}
        	((ViewHolder)v.getTag()).imgQueueMultiSelected.setSelected( data.get( position ).isSeleted );
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // Child views are inflated and cached only for new rows; recycled rows reuse the
            // ViewHolder stored in their tag.
            if (convertView == null)
            {

                convertView = infalter.inflate( R.layout.gallery_item, null );
                holder = new ViewHolder();
                holder.imgQueue = (ImageView)convertView.findViewById( R.id.imgQueue );
                holder.imgQueueMultiSelected = (ImageView)convertView.findViewById( R.id.imgQueueMultiSelected );
                holder.imgQueueMultiSelected.setVisibility( View.VISIBLE );
                holder.btnZoom = (ImageView)convertView.findViewById(R.id.btnZoom);
                
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }
            
            holder.imgQueue.setTag( position );
            // The listener is recreated on every bind so it captures this row's current position
            // rather than one from an earlier use of the recycled view.
            holder.btnZoom.setOnClickListener(new View.OnClickListener() 
	        {
				@Override
				public void onClick(View v) 
				{
					
					// Builds a full-image popup: the counter is hidden, the close button is shown,
					// and a new ImageView filling the RelativeLayout receives the full-size image.
					LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					
					View detailView = li.inflate(R.layout.detailimage, null);
					RelativeLayout rlLayout = (RelativeLayout)detailView.findViewById(R.id.iv_detail_img);
					RelativeLayout.LayoutParams params  = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            		RelativeLayout.LayoutParams.MATCH_PARENT);
			        params.alignWithParent = true;
			        detailView.findViewById(R.id.ImgCount).setVisibility(View.GONE);
			        detailView.findViewById(R.id.btnClose).setVisibility(View.VISIBLE);
			        ((Button)detailView.findViewById(R.id.btnClose)).setOnClickListener(new View.OnClickListener() 
			        {
						@Override
						public void onClick(View v) 
						{
							
							// dlg always refers to the most recently created popup, and that is
							// the one this button dismisses.
							dlg.dismiss();
						}
					});
					dlg = new Dialog(CustomGalleryActivity.this);
                	dlg.setContentView(detailView);
                	WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                	// Window attributes are copied before show and reapplied after it; the
                	// transparent background removes the default dialog frame.
                	lp.copyFrom(dlg.getWindow().getAttributes());
                    dlg.show();
                    Window window = dlg.getWindow();
                    window.setAttributes(lp);
                    window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    
                    final ImageView ivDetail = new ImageView(CustomGalleryActivity.this);
                    rlLayout.addView(ivDetail, params);
                    try
                	{
                		imageLoader.displayImage("file://" + data.get(position).sdcardPath, ivDetail, defaultOptions, null);
                	}
                	catch(Exception ex)
                	{
                		ex.printStackTrace();
                	}
				}
			});

            try
            {
            	imageLoader.displayImage("file://" + data.get(position).sdcardPath, holder.imgQueue, CustomGalleryActivity.this.defaultOptions, null);
                // This is set on every bind so a recycled view does not keep the previous row's
                // checkmark.
                holder.imgQueueMultiSelected.setSelected( data.get( position ).isSeleted );
            }
            catch( Exception e )
            {
            	e.printStackTrace();
            }

            return convertView;
        }

        public void clearCache()
        {
            // Both cache layers are cleared, so the next gallery opening decodes thumbnails again.
            imageLoader.clearDiscCache();
            imageLoader.clearMemoryCache();
        }

        public void clear() {
            data.clear();
            notifyDataSetChanged();
        }

        /**
         * Caches a row's views so getView and changeSelection avoid repeated findViewById calls.
         */
        public class ViewHolder
        {
        	ImageView imgQueue;
            ImageView imgQueueMultiSelected;
            ImageView btnZoom;
        }
    }

}
