/*
 * Shows bundled and downloaded chapters on three screens (subjects list, chapters list, chapter
 * page view) that share one container and are switched by a two-stage flip. applyRotation turns
 * the container through its first half, DisplayNextView posts a SwapViews when that ends, and
 * SwapViews swaps the visible view, sets mCurrentState and runs the second half; for the chapter
 * screen, openChapter starts only after that second half ends. onCreate first copies the asset
 * data folder into the chapters directory, or refreshes one versioned JSON file when its asset
 * copy is newer. A chapter is a zip of page images that a background task indexes into a TreeMap
 * and turns into HTML with one img per page; the pages are filled either by page script calling
 * window.javascriptHandler.loadImage or, when javascriptInterfaceBroken is set, by onPageFinished
 * pushing each page. Downloads run in DownloadFileAsync and report progress straight into a row
 * through Chapter.viewCache.
 */
package com.brareto.toppernotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brareto.toppernotes.dtos.Chapter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * The activity is the click listener for both the subjects list and the chapters list, and
 * onItemClick tells them apart by comparing the parent view.
 */
public class TopperNotesActivity extends Activity implements  OnItemClickListener {
	/**
	 * Rotation types are passed to applyRotation and carried through DisplayNextView to SwapViews,
	 * which uses them to choose the view to show and the direction of the second half of the flip.
	 */
	private static final int ROTATION_SUBJECTSLIST2CHAPTERSLIST = 0;
	private static final int ROTATION_CHAPTERSLIST2CHAPTER = 1;
	private static final int ROTATION_CHAPTER2CHAPTERSLIST = 2;
    private static final int ROTATION_CHAPTERSLIST2SUBJECTSLIST = 3;
    
    /**
     * Screen states; mCurrentState is changed in SwapViews.run and by the home menu item, and
     * handleBackButton reads it to decide where back goes.
     */
    private static final int STATE_SUBJECTSLIST = 0;
	private static final int STATE_CHAPTERSLIST = 1;
	private static final int STATE_CHAPTERVIEW = 2;
	
	private ViewGroup mContainer;
	private RelativeLayout mPartentLayoutChapter;
	private ListView mSubjectsList;
	private ListView mChaptersList;
	private ProgressDialog progressDialog;
	private MyWebView chapterWebView;
	private int mCurrentState = STATE_SUBJECTSLIST;
	private SubjectsManager subjectsManager;
	private String mCurrentSubject;
	/**
	 * The same array given to the ChapterAdapter, so a list position taken in onItemClick indexes
	 * the chapter shown in that row.
	 */
	private Chapter[] mCurrentChapters;
	/**
	 * Set when an existing chapter is tapped; openChapter reads it only after the flip to the
	 * chapter screen has finished.
	 */
	private File mCurrentChapterFile;
    private String mCurrentChapter;
    /**
     * Directory that holds the copied asset data and the downloaded chapter files; onCreate sets
     * it before any copy or lookup uses it.
     */
    public String mSdcardChaptersPath;
    /**
     * When true, the HTML built in openChapter leaves out the functions that call
     * window.javascriptHandler, and onPageFinished pushes each page's data into its img instead.
     */
    public boolean javascriptInterfaceBroken = false; 
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// The app's external Downloads directory; this call can return null when external storage
		// isn't available, hence the hand-built path in the else branch.
		File sdcardChaptersPathFile = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if(sdcardChaptersPathFile != null)
		{
			mSdcardChaptersPath = sdcardChaptersPathFile.getPath();
			if(!sdcardChaptersPathFile.exists())
			{
				// If mkdirs reports failure, a single-level mkdir is tried once more; neither
				// result is checked further.
				boolean isCreated = sdcardChaptersPathFile.mkdirs();
				if(!isCreated)
				{
					sdcardChaptersPathFile.mkdir();
				}
			}
		}
		else
		{
			// Builds the same directory shape by hand from the package name so the rest of the
			// code has a path to use.
			mSdcardChaptersPath = "/sdcard/Android/data/"+ getPackageName() +"/files/Download" ;
			sdcardChaptersPathFile = new File(mSdcardChaptersPath);
			if(!sdcardChaptersPathFile.exists())
			{
				boolean isCreated = sdcardChaptersPathFile.mkdirs();
				if(!isCreated)
				{
					sdcardChaptersPathFile.mkdir();
				}
			}
		}
		
		// Created here, but loadSubjects is held back until the copy or upgrade step below has
		// run.
		subjectsManager=new SubjectsManager(this);

		// If the data file with this name is missing from the chapters directory (first run, or
		// after a reset), every file under the asset data folder is copied; otherwise only the
		// versions are compared.
		if(!(new File(sdcardChaptersPathFile, "c4cbcf19-94e8-492b-bac2-2dae141aees9").exists()))
		{
			copyAllData();
		}
		else
		{
			
			// Both versions start at 0, so a read or JSON failure on either side counts as version
			// 0; for example an unreadable disk copy leaves fileDataVersion at 0, and any asset
			// VERSION of 1 or more then overwrites it.
			int assetDataVersion = 0;
			int fileDataVersion = 0;
			try {
				InputStream is = getAssets().open("data/c4cbcf19-94e8-492b-bac2-2dae141aees9");
				
				byte[] b = new byte[4096];

				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				while(true)
				{
					// The loop ends when read returns -1 at end of stream, and also on a
					// zero-length read.
					int len = is.read(b);

					if(len>0)
					{
						byteArrayOutputStream.write(b, 0, len);
						byteArrayOutputStream.flush();
					}
					else
					{
						break;
					}
				}

				byteArrayOutputStream.close();
				is.close();
				// The bytes are decoded with the platform default charset before JSON parsing;
				// getInt throws if VERSION is absent, which lands in the catch and keeps the
				// default 0.
				String assetStr = new String(byteArrayOutputStream.toByteArray());
				JSONObject jsonObject = new JSONObject(assetStr);
				assetDataVersion = jsonObject.getInt("VERSION");
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				InputStream is = new FileInputStream(new File(mSdcardChaptersPath + "/c4cbcf19-94e8-492b-bac2-2dae141aees9"));
				
				byte[] b = new byte[4096];

				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				while(true)
				{
					int len = is.read(b);

					if(len>0)
					{
						byteArrayOutputStream.write(b, 0, len);
						byteArrayOutputStream.flush();
					}
					else
					{
						break;
					}
				}

				byteArrayOutputStream.close();
				is.close();
				String assetStr = new String(byteArrayOutputStream.toByteArray());
				JSONObject jsonObject = new JSONObject(assetStr);
				fileDataVersion = jsonObject.getInt("VERSION");
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Only a strictly newer asset version replaces the disk copy, and only this one file
			// is rewritten; other files under the asset data folder aren't recopied on upgrade.
			if(assetDataVersion > fileDataVersion)
			{
				try {
					InputStream is = getAssets().open("data/c4cbcf19-94e8-492b-bac2-2dae141aees9");
					
					byte[] b = new byte[4096];
					
					// PrintStream on a File creates the file or truncates the existing one before
					// the asset bytes are written.
					PrintStream printStream = new PrintStream(new File(sdcardChaptersPathFile, "c4cbcf19-94e8-492b-bac2-2dae141aees9"));

					while(true)
					{
						int len = is.read(b);
						
						if(len>0)
						{
							printStream.write(b, 0, len);
							printStream.flush();
						}
						else
						{
							break;
						}
					}
					
					printStream.close();
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}		
		
		// Subjects are loaded after the data copy, then the update check runs.
		subjectsManager.loadSubjects();
		subjectsManager.checkForUpdate();
        // The layout must be set before any findViewById call below, or each lookup returns null.
        setContentView(R.layout.main);
        
        mSubjectsList=(ListView)findViewById(R.id.listViewSubjects);
        ArrayAdapter<String> subjectAdapter=new ArrayAdapter<String>(this,
        		android.R.layout.simple_list_item_1,subjectsManager.getSubjectsNames());
        mSubjectsList.setAdapter(subjectAdapter);
        mSubjectsList.setOnItemClickListener(this);

        setTitle("Classes & Subjects");
        
        mChaptersList = (ListView)findViewById(R.id.listViewChapters);
		mChaptersList.setBackgroundColor(Color.WHITE);
        mChaptersList.setOnItemClickListener(this);

        mPartentLayoutChapter = (RelativeLayout)findViewById(R.id.partentLayoutChapter);
        mContainer = (ViewGroup) findViewById(R.id.container);

		chapterWebView = (MyWebView)findViewById(R.id.chapterWebView);
		// The web view gets its activity and is initialized before its clients are set below.
		chapterWebView.setActivity(this);
		chapterWebView.initializeMe();

		chapterWebView.setWebViewClient(new WebViewClient()
		{
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Returning true keeps the web view from following any link the chapter page tries
				// to open.
				return true;
			}

			// Runs once the HTML from openChapter has loaded; it is where the "Opening..." dialog
			// shown by openChapter is dismissed on the success path.
			public void onPageFinished(WebView view, String url) {

				if(javascriptInterfaceBroken)
				{
					// This path pushes every page, a1 to aN, read from the chapter zip.
					for(int i=1; i<=chapterWebView.getZipEntryMap().size(); i++)
					{
						try
						{
							// loadImage reads the page from the chapter zip as loadImg does, and it
							// encodes with NO_WRAP: a line break inside the base64 text would end
							// the single-quoted JavaScript string that carries it.
							String script = "javascript: setImageData('a"+i+"', '"+ chapterWebView.getJavascriptHandler().loadImage("a" + i) +"');";
							chapterWebView.loadUrl(script);
						}
						catch (Throwable e)
						{
							// A failure on one page is only logged, and the loop goes on to the
							// next page.
							e.printStackTrace();
						}
					}
				}
				progressDialog.dismiss();
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
			}
		});

		chapterWebView.setWebChromeClient(new WebChromeClient(){
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
				// WebView console output is written to standard output so page script errors can
				// be seen in the log.
				System.out.println("onConsoleMessage : " + message );
			}
		});
		
		
		// Keeps the drawing cache used while animating, so the container's flip animations can
		// reuse it.
		mContainer.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The options menu is inflated from a resource kept under R.layout.
    	getMenuInflater().inflate(R.layout.option_menu, menu);
    	return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
			    	
		// Stays true for every menu id handled in the switch; any other id is passed to the
		// superclass, whose answer is returned.
		boolean isHandled = true;
		
    	switch (item.getItemId())
    	{
		    case R.id.menu_more:
		    {
		    	// The item positions handled in the click switch below follow this array's order:
		    	// 0 screenshot, 1 feedback, 2 reset, 3 about.
		    	String[] moreItems = { "Take Screenshots", "Feedback", "Reset App", "About" };

				ListView moreListView = (ListView)((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.more_list_view, null);
				moreListView.setBackgroundColor(Color.WHITE);
				moreListView.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, moreItems));
				final Dialog moreDialog = new Dialog(this);
				moreDialog.setTitle("More");
				moreDialog.setContentView(moreListView);
				moreListView.setOnItemClickListener(new OnItemClickListener() {
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
					{
						switch (position)
						{
							case 0:
							{
								moreDialog.dismiss();
								View rootView = mContainer.getRootView();
								// The whole window is captured from the root view's drawing cache,
								// and a bitmap is made from that cache before the cache is turned
								// off again.
								rootView.setDrawingCacheEnabled(true);
								Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
								rootView.setDrawingCacheEnabled(false);
								File file = null;
								try 
								{
									// The file name comes from the current GMT time with every ':'
									// changed to '_', so the name holds no colons.
									file = new File(Environment.getExternalStoragePublicDirectory(
											Environment.DIRECTORY_DCIM),"/Screenshot_"+new Date().toGMTString().replace(':', '_')+".png");
									file.createNewFile();
								}
								catch (Exception e)
								{
									// If the public DCIM file can't be created, the app's own
									// Pictures directory is tried; if that also fails, file
									// becomes null and nothing is saved or shown.
									try 
									{
										file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
												"/Screenshot_"+new Date().toGMTString().replace(':', '_')+".png");
										file.createNewFile();
									} 
									catch (Exception e2) 
									{
										file = null;
									}
								}
								if(file!=null)
								{
									try 
									{
										FileOutputStream ostream = new FileOutputStream(file);
										// PNG is lossless, so the quality argument of 100 has no
										// effect on the output.
										bitmap.compress(CompressFormat.PNG, 100, ostream);
										ostream.close();
										final File pic = file;
										new AlertDialog.Builder(TopperNotesActivity.this)
										.setTitle("Screenshot successfully taken")
										.setMessage("Would you like to open Screenshot.")
										.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												try {
													Intent intent= new Intent();
													 intent.setAction(android.content.Intent.ACTION_VIEW);
													    intent.setDataAndType(Uri.fromFile(pic),"image/*");
													    startActivity(intent);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										})
										.setNegativeButton("No", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
											}
										}).show();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
							break;
							
							case 1:
							{
								moreDialog.dismiss();
								// Opens an email draft with a fixed recipient and subject through
								// a chooser.
								Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
										"mailto","support@mail.example", null));
								emailIntent.putExtra(Intent.EXTRA_SUBJECT, "feedback");
								startActivity(Intent.createChooser(emailIntent, "Send email..."));
							}
							break;
							
							case 2:
							{
								moreDialog.dismiss();
								new Builder(TopperNotesActivity.this)
								.setTitle("Reset App to Factory Settings")
								.setMessage("Do you want to reset Topper Notes to factory settings? This would remove all downloaded chapters.")
								.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
										// Deletes every entry in the chapters directory and copies
										// the bundled data back, then asks the user to relaunch,
										// ending the process so the next start reloads from the
										// restored files.
										deleteAllFiles();
										copyAllData();
										new Builder(TopperNotesActivity.this)
										.setTitle("Reset")
										.setMessage("Please relaunch this app to take reflect.")
										.setPositiveButton("OK", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												finish();
												System.exit(0);
											}
										}).show();
										
									}
								})
								.setNegativeButton("No", new DialogInterface.OnClickListener() {
										
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
									}
								})
								.show();
							}
							break;
							
							case 3:
							{
								moreDialog.dismiss();
								View aboutView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.about, null);
   							 	new AlertDialog.Builder(TopperNotesActivity.this)
   		                        .setView(aboutView)
   		                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
   		                            @Override
   		                            public void onClick(DialogInterface dialog,
   		                                    int which)
   		                            {
   		                                
   		                            }
   		                        }
   		                    ).show();
							}
							break;
							
							default:
							break;
						}
					}
				});
				moreDialog.show();
		    }
		    break;
    		
			case R.id.menu_home:
			{
				// From the chapter screen, the state is first set to the chapters list so that
				// handleBackButton flips straight to the subjects list in one step; that path
				// skips the web view clearing done for the chapter screen.
				switch (mCurrentState)
				{
					case STATE_SUBJECTSLIST:
					break;

					case STATE_CHAPTERSLIST:
					{
						handleBackButton();
					}
					break;

					case STATE_CHAPTERVIEW:
					{
						mCurrentState = STATE_CHAPTERSLIST;
						handleBackButton();
					}
					break;
				}
			}
    		break;

            case R.id.menu_rate_this_app:
            {
                // Opens this package's store page in the store app; when no activity handles that
                // scheme, ActivityNotFoundException leads to the same page in a browser.
                String appPackageName = getPackageName();
                try
                {
                    startActivity(new
                    		Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + appPackageName)));
                }
                catch (ActivityNotFoundException anfe)
                {
                	startActivity(new 
                			Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
            break;

	        case R.id.menu_update_content:
	        {
				subjectsManager.updateChapters(true);
	        }
	        break;
	
	        case R.id.menu_restart_app:
	        {
            	// Ends the activity and then the whole process.
            	finish();
            	System.exit(0);
	        }
	        break;
    		
			case R.id.menu_about:
			{
				 View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.about, null);
				 new AlertDialog.Builder(this)
                 .setView(view)
                 .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog,
                             int which)
                     {
                     }
                 }
             ).show();

			}
			break;
    		
			default:
				isHandled = super.onOptionsItemSelected(item);
			break;
    	}
		return isHandled; 
    }
    
    
    @Override
    public void onItemClick(AdapterView parent, final View v, int position,
			final long id) {

		if (parent == mSubjectsList) {
			// The tapped position indexes the subject names; the chapters kept in mCurrentChapters
			// are the array the adapter shows, so later chapter taps index the same rows.
			mCurrentSubject = subjectsManager.getSubjectsNames()[position];
			final Chapter[] chapters = subjectsManager.getChapters(mCurrentSubject);
			mCurrentChapters = chapters;
			ChapterAdapter chapterAdapter = new ChapterAdapter(this,
					chapters);
			mChaptersList.setAdapter(chapterAdapter);
			setTitle(mCurrentSubject);
			// First half of the flip, 0 to 180 degrees; SwapViews shows the chapters list and
			// finishes from 180 to 360.
			applyRotation(ROTATION_SUBJECTSLIST2CHAPTERSLIST, 0, 180);

		} else if (parent == mChaptersList) {
			final Chapter chapter = mCurrentChapters[position];

			// An existing chapter opens, a missing one offers a download, and a tap on a chapter
			// in the DOWNLOADING state matches neither branch and does nothing.
			if (chapter.state == Chapter.EXIST) {

				// The file opened here is built from mSdcardChaptersPath and fileName, while
				// DownloadFileAsync writes to chapter.filePath.
				String chPath = mSdcardChaptersPath + "/" + chapter.fileName;
				mCurrentChapterFile = new File(chPath);

				mCurrentChapter = chapter.name;
				setTitle(mCurrentChapter);
				applyRotation(ROTATION_CHAPTERSLIST2CHAPTER, 0, 180);
			}
			else if(chapter.state == Chapter.NOT_EXIST)
			{
				new AlertDialog.Builder(this)
                .setTitle("Download Chapter")
                .setMessage("Do you want to download this chapter?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						ProgressBar downloadProgressBar = (ProgressBar) v.findViewById(R.id.chapter_list_item_download_progress);
						TextView downloadProgressBarText = (TextView) v.findViewById(R.id.chapter_list_item_download_progress_text);

						downloadChapter(chapter, downloadProgressBar, downloadProgressBarText);
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				}).show();
			}
		}
	}

    /**
     * Removes each entry directly inside the chapters directory; nothing happens if the directory
     * doesn't exist.
     */
    private void deleteAllFiles() {
    	File f = new File(mSdcardChaptersPath);
    	if(f.exists())
    	{
	    	File[] files = f.listFiles();
			for (File file : files) {
				file.delete();
			}
    	}
	}

	/**
	 * Copies every file under the asset data folder into the chapters directory under the same
	 * name, overwriting any file already there; an IOException ends the loop, so the files after
	 * the failing one aren't copied.
	 */
	private void copyAllData()
    {
		try {
			AssetManager assetManger = getAssets();
	    	
			// list returns names relative to the folder, so the "data/" prefix is added back when
			// opening each asset.
			String[] fileNames = assetManger.list("data");
			
			for(String fileName : fileNames)
			{
				InputStream is = assetManger.open("data/" + fileName);
				
				File file = new File(mSdcardChaptersPath, fileName);
				
				PrintStream printStream = new PrintStream(file);
				
				byte[] b = new byte[4096];
				
				while(true)
				{
					int len = is.read(b);
					
					if(len>0)
					{
						printStream.write(b, 0, len);
						printStream.flush();
					}
					else
					{
						break;
					}
				}
				
				printStream.close();
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * The download runs on an AsyncTask; progress reaches the row through chapter.viewCache.
	 */
	protected void downloadChapter(Chapter chapter, ProgressBar downloadProgressBar, TextView downloadProgressBarText) {
		new DownloadFileAsync(chapter).execute();
		
	}

	/**
	 * Binds Chapter objects to rows and records on each bound chapter the views of its row, so a
	 * running download can update that row directly.
	 */
	public class ChapterAdapter extends BaseAdapter
    {
    	private Chapter[] chapters;
    	private LayoutInflater layoutInflater;

    	public ChapterAdapter(TopperNotesActivity activity, Chapter[] chapters)
    	{
    		layoutInflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    		this.chapters = chapters;
    	}
    	
    	@Override
    	public int getCount() {
    		return chapters.length;
    	}

    	@Override
    	public Object getItem(int position) {
    		// Returns the position, not the Chapter; onItemClick reads the chapter from
    		// mCurrentChapters instead.
    		return position;
    	}

    	@Override
    	public long getItemId(int position) {
    		return position;
    	}
    	
    	@Override
    	public View getView(int position, View listItem, ViewGroup viewGroup) {

    		// A new row is inflated and its child views are looked up once and kept in its tag; a
    		// recycled row reuses the views in its tag.
    		if(listItem==null)
    		{
    			listItem = layoutInflater.inflate(R.layout.chapter_list_item, null);
				listItem.setBackgroundColor(Color.WHITE);

    			ChapterItemViewCache viewCache = new ChapterItemViewCache();
    			
    			ImageView iv = (ImageView)listItem.findViewById(R.id.chapter_list_item_thumb);
    			TextView tvTitle = (TextView)listItem.findViewById(R.id.chapter_list_item_title);
    			TextView tvDesc = (TextView)listItem.findViewById(R.id.chapter_list_item_desc);
                ImageView ivArrow = (ImageView)listItem.findViewById(R.id.chapter_list_item_arrow);
                
                FrameLayout frameLayoutDownloadProgress = (FrameLayout)listItem.findViewById(R.id.chapter_list_item_frameLayoutDownloadProgress);
                ProgressBar downloadProgressBar = (ProgressBar)listItem.findViewById(R.id.chapter_list_item_download_progress);
				TextView downloadProgressBarText = (TextView)listItem.findViewById(R.id.chapter_list_item_download_progress_text);
    			
    			Chapter chapter = chapters[position];
    			if(chapter.thumbUri != null)
    			{
    				iv.setImageURI(chapter.thumbUri);
    			}
    			else
    			{
    				iv.setImageResource(R.drawable.ic_launcher);
    			}
    			tvTitle.setText(chapter.name);
    			tvDesc.setText(chapter.desc);
    			// The next-arrow shows only for EXIST; NOT_EXIST and DOWNLOADING both get the
    			// download icon.
    			ivArrow.setBackgroundResource(chapter.state==Chapter.EXIST?R.drawable.ic_arrow_next:R.drawable.ic_download);

    			// The progress frame is visible only while downloading, with progress on a 0 to
    			// 100 scale, for example 42 shown as "42 %".
    			if(chapter.state==Chapter.DOWNLOADING)
    			{
    				frameLayoutDownloadProgress.setVisibility(View.VISIBLE);
    				downloadProgressBar.setMax(100);
    				downloadProgressBar.setProgress(chapter.downloadProgress);
    				downloadProgressBarText.setText(""+chapter.downloadProgress+" %");
    			}
    			else
    			{
    				frameLayoutDownloadProgress.setVisibility(View.GONE);
    			}
    			
    			viewCache.iv = iv;
    			viewCache.tvTitle = tvTitle;
    			viewCache.tvDesc = tvDesc;
    			viewCache.ivArrow = ivArrow;
    			viewCache.frameLayoutDownloadProgress = frameLayoutDownloadProgress;
    			viewCache.downloadProgressBar = downloadProgressBar;
    			viewCache.downloadProgressBarText = downloadProgressBarText;
    			// Links the chapter to this row so DownloadFileAsync can write progress into it
    			// without a full rebind.
    			chapter.viewCache = viewCache;
    			
    			listItem.setTag(viewCache);
    		}
    		else
    		{
    			Chapter chapter = chapters[position];
    			ChapterItemViewCache viewCache = (ChapterItemViewCache)listItem.getTag();
    			
    			if(chapter.thumbUri != null)
    			{
    				viewCache.iv.setImageURI(chapter.thumbUri);
    			}
    			else
    			{
    				viewCache.iv.setImageResource(R.drawable.ic_launcher);
    			}
    			viewCache.tvTitle.setText(chapter.name);
    			viewCache.tvDesc.setText(chapter.desc);
    			viewCache.ivArrow.setBackgroundResource(chapter.state==Chapter.EXIST?R.drawable.ic_arrow_next:R.drawable.ic_download);

    			if(chapter.state==Chapter.DOWNLOADING)
    			{
    				viewCache.frameLayoutDownloadProgress.setVisibility(View.VISIBLE);
    				viewCache.downloadProgressBar.setMax(100);
    				viewCache.downloadProgressBar.setProgress(chapter.downloadProgress);
    				viewCache.downloadProgressBarText.setText(""+chapter.downloadProgress+" %");
    			}
    			else
    			{
    				viewCache.frameLayoutDownloadProgress.setVisibility(View.GONE);
    			}
    			// The recycled row is taken from the chapter that it showed before.
    			for(Chapter other : chapters)
    			{
    				// Without this, a chapter scrolled out of view would still point at a row that
    				// now shows another chapter, and its download progress would be written onto
    				// the wrong row.
    				if(other.viewCache == viewCache)
    				{
    					other.viewCache = null;
    				}
    			}
    			// The chapter now shown in the recycled row takes over its views.
    			chapter.viewCache = viewCache;
    		}
    		
    		return listItem;
    	}
    	
    	/**
    	 * Holds one row's child views; it is stored both as the row's tag and on the Chapter shown
    	 * in that row.
    	 */
    	public class ChapterItemViewCache
    	{
    		public ImageView iv;
    		public TextView tvTitle;
    		public TextView tvDesc;
            public ImageView ivArrow;
            public FrameLayout frameLayoutDownloadProgress;
            public ProgressBar downloadProgressBar;
			public TextView downloadProgressBarText;
    	}
    }
    
	/**
	 * Returns true when it moved back a screen and false on the subjects list, so onKeyDown lets
	 * the default back handling close the activity.
	 */
	private boolean handleBackButton() 
	{
		boolean isHandled = false;
		switch (mCurrentState)
		{
			case STATE_SUBJECTSLIST:
			{
				
			}
			break;

			case STATE_CHAPTERSLIST:
			{
				// Reverse direction: 360 down to 180 here, then SwapViews goes from 180 to 0.
				applyRotation(ROTATION_CHAPTERSLIST2SUBJECTSLIST, 360, 180);
				setTitle("Classes & Subjects");
				isHandled = true;
			}
			break;

			case STATE_CHAPTERVIEW:
			{
				applyRotation(ROTATION_CHAPTER2CHAPTERSLIST, 360, 180);
				setTitle(mCurrentSubject);
				// Leaving a chapter clears the web view's cache and content and frees its memory
				// before a collection is requested.
				chapterWebView.clearCache(true);
				chapterWebView.clearView();
				chapterWebView.freeMemory();
				System.gc();
				isHandled = true;
			}
			break;
		}
		return isHandled;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is handled here; every other key, and back on the subjects list, goes
		// to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(handleBackButton())
			{
				return true;
			}
			else
			{
				return super.onKeyDown(keyCode, event);
			}
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Starts the first half of a flip about the container's center; fillAfter keeps the container
	 * at the end angle until SwapViews starts the second half, which lasts 200 ms against this
	 * half's 300 ms.
	 */
	private void applyRotation(int rotationType, float fromDegrees, float toDegrees) {

		final float centerX = mContainer.getWidth() / 2.0f;
		final float centerY = mContainer.getHeight() / 2.0f;

		Rotation rotation = new Rotation(fromDegrees, toDegrees, centerX, centerY, 310.0f, true);
		rotation.setDuration(300);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new DisplayNextView(rotationType));

		mContainer.startAnimation(rotation);
	}

	private final class DisplayNextView implements Animation.AnimationListener 
	{
		private final int mRotationType;

		private DisplayNextView(int rotationType) 
		{
			mRotationType = rotationType;
		}

		public void onAnimationStart(Animation animation) 
		{ 
			
		}

		public void onAnimationEnd(Animation animation) 
		{
			// The swap is queued on the container's message queue rather than run inside the
			// animation callback.
			mContainer.post(new SwapViews(mRotationType));
		}

		public void onAnimationRepeat(Animation animation) 
		{
			
		}
	}

	private final class SwapViews implements Runnable 
	{
		private final int mRotationType;

		public SwapViews(int rotationType) 
		{
			mRotationType = rotationType;
		}

		/**
		 * Example: for subjects to chapters, the first half ran 0 to 180, so this hides the other
		 * views, shows the chapters list, sets the state and runs 180 to 360; for the two back
		 * types it runs 180 to 0.
		 */
		public void run() 
		{
			Rotation rotation = null;

			final float centerX = mContainer.getWidth() / 2.0f;
			final float centerY = mContainer.getHeight() / 2.0f;

			if (mRotationType == ROTATION_SUBJECTSLIST2CHAPTERSLIST) {
				mSubjectsList.setVisibility(View.GONE);
				mPartentLayoutChapter.setVisibility(View.GONE);
				mChaptersList.setVisibility(View.VISIBLE);
				mChaptersList.requestFocus();
				mCurrentState = STATE_CHAPTERSLIST;
				rotation = new Rotation(180, 360, centerX, centerY, 310.0f, false);
			} else if (mRotationType == ROTATION_CHAPTERSLIST2CHAPTER) {
				mSubjectsList.setVisibility(View.GONE);
				mChaptersList.setVisibility(View.GONE);
				mPartentLayoutChapter.setVisibility(View.VISIBLE);
				mPartentLayoutChapter.requestFocus();
				mCurrentState = STATE_CHAPTERVIEW;
				rotation = new Rotation(180, 360, centerX, centerY, 310.0f, false);

				// The chapter is opened only when the second half ends, so the loading dialog and
				// zip reading start after the flip is done.
				rotation.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						openChapter();
					}
				});
			}
			else if (mRotationType == ROTATION_CHAPTERSLIST2SUBJECTSLIST)
            {
                mChaptersList.setVisibility(View.GONE);
                mPartentLayoutChapter.setVisibility(View.GONE);
                mSubjectsList.setVisibility(View.VISIBLE);
                mSubjectsList.requestFocus();
                mCurrentState = STATE_SUBJECTSLIST;
                rotation = new Rotation(180, 0, centerX, centerY, 310.0f, false);
            } 
			else if (mRotationType == ROTATION_CHAPTER2CHAPTERSLIST) 
			{
                mSubjectsList.setVisibility(View.GONE);
                mPartentLayoutChapter.setVisibility(View.GONE);
                mChaptersList.setVisibility(View.VISIBLE);
                mChaptersList.requestFocus();
                mCurrentState = STATE_CHAPTERSLIST;
                rotation = new Rotation(180, 0, centerX, centerY, 310.0f, false);
            }

			// rotation stays null only for an unknown type, and then no second half runs.
			if(rotation != null)
			{
				rotation.setDuration(200);
				rotation.setFillAfter(true);
				rotation.setInterpolator(new DecelerateInterpolator());

				mContainer.startAnimation(rotation);
			}
		}
	}
	

	private void openChapter()
	{
		// Does nothing when no chapter file was chosen or the file is not on disk.
		if(mCurrentChapterFile!=null && mCurrentChapterFile.exists())
		{
			// This dialog is dismissed in onPageFinished, or in doInBackground when building the
			// page fails.
			progressDialog = ProgressDialog.show(this, "", "Opening...");

			new AsyncTask<Void, Void, String>() {

				// -1 means no page image was measured; doInBackground sets it and onPostExecute
				// reads it, which AsyncTask orders.
				private int pageWidth = -1;

				@Override
				protected void onPostExecute(String result) {
					if(result != null)
					{
						// Without a measured width the page starts at scale 1 in overview mode;
						// with one, the start scale fits the page width to the display and zoom
						// controls are turned on.
						if(pageWidth == -1)
						{
							chapterWebView.setInitialScale(1);
							chapterWebView.getSettings().setLoadWithOverviewMode(true);
	                		chapterWebView.getSettings().setUseWideViewPort(true);
						}
						else
						{
							chapterWebView.setInitialScale(getScale(pageWidth));
							chapterWebView.getSettings().setSupportZoom(true);
							chapterWebView.getSettings().setBuiltInZoomControls(true);
							chapterWebView.getSettings().setLoadWithOverviewMode(true);
	                		chapterWebView.getSettings().setUseWideViewPort(true);
						}

						// Loaded with an empty base URL; the img elements start empty and are
						// filled through the JavaScript functions in the HTML.
						chapterWebView.loadDataWithBaseURL("", result,"text/html", "UTF-8","");
					}
				}

				@Override
				protected String doInBackground(Void... params) {
					try
					{
						// The zip is not closed here: it and the entry map are handed to
						// chapterWebView so pages can be read from it after the HTML loads.
						ZipFile zipFile = new ZipFile(mCurrentChapterFile);


						// Keyed by page number, so entries are ordered numerically whatever their
						// order in the zip.
						TreeMap<Integer, ZipEntry> zipEntryMap = new TreeMap<Integer, ZipEntry>();

						Enumeration<? extends ZipEntry> entries = zipFile.entries();

						while(entries.hasMoreElements())
						{
							ZipEntry zipEntry = entries.nextElement();

							String name = zipEntry.getName();

							// Entries whose name begins with "__MACOSX" are skipped.
							if(!name.startsWith("__MACOSX"))
							{
								try
								{
									// For a name with exactly one dot and a png extension, the
									// page number follows the last 'a' in the base name, for
									// example "a12.png" gives 12.
									String[] fileNameSplit = name.split("\\.");
									if(fileNameSplit.length==2 && fileNameSplit[1].equalsIgnoreCase("png"))
									{
										int fNameNum = Integer.parseInt(fileNameSplit[0].substring(fileNameSplit[0].lastIndexOf('a') + 1));
										// Two entries with the same page number keep only the
										// later one in the map.
										zipEntryMap.put(fNameNum, zipEntry);

										// Only the first measured entry in zip order sets
										// pageWidth; decoding with inJustDecodeBounds reads the
										// image size without building its pixels.
										if(pageWidth == -1)
										{
											InputStream is = zipFile.getInputStream(zipEntry);
											BitmapFactory.Options opts = new BitmapFactory.Options();
                                            opts.inJustDecodeBounds = true;

                                            BitmapFactory.decodeStream(is, null, opts);
                                            is.close();

                                            pageWidth = opts.outWidth;
										}
									}
									else
									{
										try
										{
											// Any other name takes the number after its last 'a',
											// for example "a7" gives 7; a name that doesn't parse
											// throws, and the empty catch skips that entry.
											int fNameNum = Integer.parseInt(name.substring(name.lastIndexOf('a') + 1));
											zipEntryMap.put(fNameNum, zipEntry);

											if(pageWidth == -1)
											{
												InputStream is = zipFile.getInputStream(zipEntry);
												// skip the header that precedes the image data
												byte[] header = new byte["filehead".length()];
												// As many bytes as the length of the literal are
												// read off the front of the stream before the image
												// size is decoded.
												is.read(header, 0, header.length);

												BitmapFactory.Options opts = new BitmapFactory.Options();
                                                opts.inJustDecodeBounds = true;

                                                BitmapFactory.decodeStream(is, null, opts);
                                                is.close();

                                                pageWidth = opts.outWidth;
											}
										}
										catch (Exception e)
										{
										}
									}
								}
								catch (Throwable e)
								{
									e.printStackTrace();
								}
							}
						}

						// The img ids run from a1 by index, not by map key, so for example keys 1,
						// 2 and 5 give the three ids a1, a2 and a3.
						int pagesCount = zipEntryMap.size();

						StringBuilder stringBuilder = new StringBuilder();

						stringBuilder.append("<!DOCTYPE html><html>");
						stringBuilder.append("<head>");

						// add functions
						stringBuilder.append("<script type=\"text/javascript\">");

						if(!javascriptInterfaceBroken)
						{
							// function to call chapter activities function using java script interface
							stringBuilder.append("function notifyApp(message){" +"window.javascriptHandler.handleNotification(message);" +"}");
							stringBuilder.append("function loadImg(elID) {var el = document.getElementById(elID);el.src = window.javascriptHandler.loadImage(elID);}");
						}
						// function to set image data
						stringBuilder.append("function setImageData(elID, data) {var el = document.getElementById(elID); el.src = data;}");
						stringBuilder.append("</script>");

						// Fallback width in pixels, used for the viewport and every img when no
						// page width was measured.
						int displayWidth = 792;

						if(pageWidth == -1)
						{
							stringBuilder.append("<meta content=\"width=" + displayWidth + ",user-scalable=yes\" name=\"viewport\"/>");
						}
						else
						{
							stringBuilder.append("<meta content=\"width=" + pageWidth + ",user-scalable=yes\" name=\"viewport\"/>");
						}

						stringBuilder.append("</head><body bgcolor=\"#b4b4b4\"><br>");

						// Each page becomes an img with an empty src, an id of the form aN, the
						// chosen width and 10 pixels of vertical space.
						for(int i=0; i<pagesCount; i++)
						{
							if(pageWidth == -1)
							{
								stringBuilder.append("<img src=\"\" id='a"+(i+1)+"' width='"+displayWidth+"px' vspace=10><br>");
							}
							else
							{
								stringBuilder.append("<img src=\"\" id='a"+(i+1)+"' width='"+pageWidth+"px' vspace=10><br>");
							}

							if(!javascriptInterfaceBroken)
							{
								// load corresponding image ...
								stringBuilder.append("<script defer=\"defer\" type=\"text/javascript\">" + "loadImg('a"+(i+1)+"')" + "</script>");
							}

							System.gc();
						}

						stringBuilder.append("</body></html>");

						// The map and zip are stored on the web view before the HTML is returned,
						// so both are in place when onPostExecute loads the page and its scripts
						// ask for images.
						chapterWebView.setZipEntryMap(zipEntryMap);

						chapterWebView.setZipFile(zipFile);

						System.gc();

						return stringBuilder.toString();
					}
					catch (Throwable e)
					{
						e.printStackTrace();
						// On any failure null is returned, and onPostExecute then loads nothing.
						progressDialog.dismiss();
					}
					return null;
				}

				// Display width divided by page width, times 100 and truncated to an int; for
				// example a 1080 pixel display and a 1584 pixel page give 68.18, so 68.
				int getScale(int pageWidth){
					Display display = getWindowManager().getDefaultDisplay();
					int width = display.getWidth();
					Double val = new Double(width)/new Double(pageWidth);
					val = val * 100d;
					return val.intValue();
				}

			}.execute();
			System.gc();
		}
	}
	
	
	/**
	 * Downloads one chapter file; onPreExecute, onProgressUpdate and onPostExecute run on the UI
	 * thread and update the chapter's state and row, while doInBackground only copies bytes.
	 */
	class DownloadFileAsync extends AsyncTask<String, String, String> {

		private Chapter chapter;
		private boolean isDownloded = false;

		public DownloadFileAsync(Chapter chapter) {
			this.chapter = chapter;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			// Marks the chapter as downloading at 0 percent and rebinds the list, so its row shows
			// the progress frame and further taps on it are ignored.
			chapter.state = Chapter.DOWNLOADING;
			chapter.downloadProgress = 0;
			ChapterAdapter chapterAdapter = (TopperNotesActivity.ChapterAdapter)mChaptersList.getAdapter();

			chapterAdapter.notifyDataSetChanged();
			if(chapter.viewCache != null)
			{
				chapter.viewCache.downloadProgressBar.setProgress(chapter.downloadProgress);
				chapter.viewCache.downloadProgressBarText.setText("Download Starting...");
			}
		}
		
		@Override
		protected String doInBackground(String... params) {
			try {
				URL url = new URL(chapter.url);
				URLConnection connection = url.openConnection();
				// The connection is used for the content length; the data itself is read through
				// url.openStream.
				connection.connect();
				// this will be useful so that you can show a tipical 0-100% progress bar
				int fileLength = connection.getContentLength();

				// download the file
				InputStream input = new BufferedInputStream(url.openStream());
				
				// Bytes go to a ".temp" file that is renamed to filePath only after the whole
				// stream has been copied, so a partial download never sits at the final path.
				File file = new File(chapter.filePath + ".temp");
				OutputStream output = new FileOutputStream(file);

				byte data[] = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					total += count;
					// publishing the progress, when the server gave the length....
					if(fileLength > 0)
					{
						// Example: 2048 of 8192 bytes gives 25; total is a long, so total*100
						// stays in range for large files, and with an unknown length (-1) no
						// progress is published.
						publishProgress(""+(int)((total*100)/fileLength));
					}
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();

				file.renameTo(new File(chapter.filePath));

				isDownloded = true;
			} catch (Exception e) {
				e.printStackTrace();
				// A failure resets the state here, and onPostExecute sets it again and shows an
				// error dialog.
				chapter.state = Chapter.NOT_EXIST;
				isDownloded = false;
			}
			return null;
		}
		
		protected void onProgressUpdate(String... progress) {
			// The percentage arrives as a string and is parsed back; the row is updated only while
			// the chapter is still linked to one.
			chapter.downloadProgress = Integer.parseInt(progress[0]);
			if(chapter.viewCache != null)
			{
				chapter.viewCache.downloadProgressBar.setProgress(chapter.downloadProgress);
				chapter.viewCache.downloadProgressBarText.setText(""+chapter.downloadProgress+" %");
			}
		}

		@Override
		protected void onPostExecute(String unused) {
			// On success the chapter becomes EXIST; in both cases the rebind below swaps the arrow
			// icon and hides the progress frame.
			if(isDownloded)
			{
				chapter.state = Chapter.EXIST;
			}
			else
			{
				new AlertDialog.Builder(TopperNotesActivity.this)
                .setTitle("Download Chapter")
                .setMessage("Error while downloading, Please try again.")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				})
			    .setIcon(android.R.drawable.ic_dialog_alert).show();
				chapter.state = Chapter.NOT_EXIST;
			}
			ChapterAdapter chapterAdapter = (TopperNotesActivity.ChapterAdapter)mChaptersList.getAdapter();
			chapterAdapter.notifyDataSetChanged();
		}

	}

}
