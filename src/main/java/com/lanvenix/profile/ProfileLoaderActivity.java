/*
 * Shows one user's profile from VK or Facebook, picked by the "auth" extra: a name, a block of
 * details, an avatar and a strip of photo thumbnails. onCreate starts one of two AsyncTask
 * loaders. Each loader fetches data over HTTP through executeGet on a worker thread and passes
 * every visible change to onProgressUpdate through publishProgress, so views are only touched on
 * the UI thread. Both loaders fill the static smallPhotos and bigPhotos arrays, and a tapped
 * thumbnail opens PictureActivity with its index. The send button turns the shown name into an
 * @mention in the current chat and returns to MultipleChatActivity.
 */
package com.lanvenix.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.lanvenix.R;
import com.lanvenix.chat.Chat;
import com.lanvenix.chat.MultipleChatActivity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.concurrent.ExecutionException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Only one of vkLoader and fbLoader is created per screen, and dialog is shared by whichever of
 * them runs.
 */
public class ProfileLoaderActivity extends Activity {
	private ImageView userPic;
	private TextView userName;
	private TextView userInfo;
	private String auth;
	private String userID;
	private String vk_token = "";
	private String fb_token = "";
	/**
	 * Package-visible and static, so they outlive the loader; slot i of both arrays belongs to the
	 * thumbnail whose view id is i. Each is sized to the photo count a loader reads.
	 */
	static String[] smallPhotos; 
	static String[] bigPhotos;
	private ProgressDialog dialog;
	private LinearLayout layoutPhotos;
	private VKLoader vkLoader;
	private FBLoader fbLoader;
	
	/**
	 * Read from "Prefs" in onCreate; when true, the Google Analytics calls and the Flurry session
	 * start are skipped.
	 */
	boolean empatika;	
	GoogleAnalyticsTracker tracker; 
	
	/**
	 * On Back, cancels the running loader with interruption and finishes; super.onKeyDown is still
	 * called, so default Back handling also runs. If the loader is already cancelled, only the
	 * default handling applies.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {    
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	       // Any auth value other than "vk" takes the Facebook branch here.
	       if(auth.equalsIgnoreCase("vk")){
	    	   if(!(vkLoader.isCancelled()))
	    	   {
	    		   // cancel(true) interrupts the worker thread, so a Thread.sleep in the loader
	    		   // throws InterruptedException and parsing stops there.
	    		   vkLoader.cancel(true);
	    		   this.finish();
	    	   }
	       }
	       else
	       {
	    	   if(!(fbLoader.isCancelled()))
	    	   {
	    		   fbLoader.cancel(true);
	    		   this.finish();
	    	   }
	       }
	    }  
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView, and its layout set
		// after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.profile);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.profile_titlebar);
		
		// The same private preference file supplies the analytics flag here and both network
		// tokens below.
		SharedPreferences settings = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		empatika = settings.getBoolean("empatika", false);
		
		tracker = GoogleAnalyticsTracker.getInstance();
		
		if(!empatika)
		{
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		    
		    // Google Analytics tracker
		    tracker.startNewSession("UA-XXXXXXXX-X", this);
		}

	    // Page View for each Activity
		FlurryAgent.onPageView();
		
		if(!empatika) 
			tracker.trackPageView("/profile");
		
		userPic = (ImageView) findViewById(R.id.userPic);
		userName = (TextView) findViewById(R.id.userName);
		userInfo = (TextView) findViewById(R.id.userInfo);
		layoutPhotos = (LinearLayout) findViewById(R.id.layoutPhotos);
		Button send = (Button) findViewById(R.id.sendMessage);
		send.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The chat is the entry of MultipleChatActivity.chat at the index
				// vf.getDisplayedChild() returns.
				Chat currentChat = MultipleChatActivity.chat.get(MultipleChatActivity.vf.getDisplayedChild());
				
				// Replaces any draft with "@", the name as userName currently shows it, and a
				// trailing space.
				currentChat.newMess.setText("");
				currentChat.newMess.append("@"+userName.getText() +" ");
				
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
				    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}
				
				Intent activity = new Intent(getApplicationContext(), MultipleChatActivity.class);
				// CLEAR_TOP brings an existing MultipleChatActivity forward and clears the
				// activities above it; finish() ends this screen in any case.
				activity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(activity);
				finish();		
			}
		});
		
	    // The intent must carry "auth" ("vk" or "fb", in any case) and "id", the user id placed in
	    // every request URL.
	    Bundle extras = getIntent().getExtras();
	    auth = extras.getString("auth");
	    userID = extras.getString("id");
	    // Tokens default to null; the loaders append them only when they are non-null and
	    // non-empty, so requests can also run without them.
	    vk_token = settings.getString("vkontakte_token", null);
	    fb_token = settings.getString("facebook_token", null);
	    
	    	   
	    // Other auth values start no loader and leave the views as the layout defines them.
	    if(auth.equalsIgnoreCase("vk"))
	    {  
    	   // The dialog is built here but shown by the loader's onPreExecute, which sets the
    	   // message again.
    	   dialog = new ProgressDialog(this);
		   dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
           dialog.setMessage(getString(R.string.loading));
           
           FlurryAgent.onEvent("vkontakteProfileOpened");
           
		   if(!empatika) 
			   tracker.trackEvent("Events", "vkontakteProfileOpened", "", 1); 

	       try{
	    	   vkLoader = new VKLoader();
	    	   // The thread pool runs the loader beside other AsyncTasks instead of queuing it on
	    	   // the default serial executor.
	    	   vkLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	       }
	       catch(Exception e)
	       {
	    	   Log.e("VK", e.getMessage());
	       }
	    }
	    else if(auth.equalsIgnoreCase("fb"))
	    {		    	    
	    	dialog = new ProgressDialog(this);
	    	dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    	dialog.setMessage(getString(R.string.loading));
		       
	    	FlurryAgent.onEvent("facebookProfileOpened");  
		       
	    	if(!empatika) 
	    		tracker.trackEvent("Events", "facebookProfileOpened", "", 1); 
		   
	    	fbLoader = new FBLoader();
		    fbLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    }
    }

	@Override
	public void onStop()
	{
	   super.onStop();

	   // Pairs with onStartSession in onCreate.
	   FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    
	    // Stopped only when onCreate started it.
	    if(!empatika)
			tracker.stopSession();
	    // A loader still running stops with the screen, and its dialog goes with it.
	    if(vkLoader != null)
	    	vkLoader.cancel(true);
	    if(fbLoader != null)
	    	fbLoader.cancel(true);
	    if(dialog != null)
	    	dialog.dismiss();
	}
	
	/**
	 * The first publishProgress fills the profile header, a positive photo count then adds a
	 * spinner, and each later update appends one thumbnail.
	 */
	private class VKLoader extends AsyncTask<Void, Void, Void>{
		private Bitmap bitmap;
		/**
		 * Set after the first update, so every later update goes to the spinner or thumbnail
		 * branch.
		 */
		private boolean userPhoto = false;
		/**
		 * small and big count the filled slots of smallPhotos and bigPhotos; count is the total
		 * the server reports.
		 */
		private int small = 0;
		private int big = 0;
		/**
		 * Spinner state: 0 before the count is seen, 1 once the arrays exist and the spinner is
		 * requested, 2 after the spinner view is made.
		 */
		private int add = 0;
		private int count = 0;
		/**
		 * Next thumbnail to show; it becomes both the view id and the array index.
		 */
		private int used = 0;	
		private ProgressBar pr;
		private String info;
		private String photosInfo;
		private String aUserName;
		private String aUserInfo;
		private String pictureBig;
		
		@Override
	    protected void onPreExecute() {
			dialog.setMessage(getString(R.string.loading));
			dialog.show();
	    }
		
		@Override
	    protected void onProgressUpdate(Void... values)
	    {
	    	// The first update takes this branch, whichever method sent it.
	    	if(!userPhoto)
	        {
	        	userName.setText(aUserName);
	        	userInfo.setText(aUserInfo);
	        	userPhoto = true;
	        	userPic.setImageBitmap(bitmap);
	        	// The dialog goes away once the header is filled, so the photos load without
	        	// covering the screen.
	        	if(dialog.isShowing())
	        		dialog.dismiss();
	        }
	    	else if(add == 1)
	    	{
	    		pr = new ProgressBar(ProfileLoaderActivity.this);
	    		pr.setPadding(20, 20, 20, 20);
	            layoutPhotos.addView(pr);
	    		add = 2;
	    	}
	        else
	        {
	        	ImageView image = new ImageView(ProfileLoaderActivity.this);
	        	// With used at 0, the view gets id 0 and shows smallPhotos[0]; used is then 1.
	        	image.setId(used++);
	        	try{
	        		// get() waits on the UI thread until the thumbnail bitmap arrives.
	        		image.setImageBitmap(new DownloadImageTask().execute(smallPhotos[used-1]).get());
	        		image.setPadding(5, 5, 5, 5);
	        		image.setClickable(true);
	        		image.setOnClickListener(new android.view.View.OnClickListener(){
	        			public void onClick(View arg0) {
	              			Bundle bundle = new Bundle();  
	              			// The tapped view's id is its thumbnail index, passed as a string
	              			// under "id".
	              			bundle.putString("id", ""+arg0.getId());
	              			Intent intent = new Intent(ProfileLoaderActivity.this, PictureActivity.class);  
	              			intent.putExtras(bundle);  
	              			startActivity(intent); 
	        			}});
	        		// Removing the spinner here and re-adding it below keeps it after the newest
	        		// thumbnail.
	        		layoutPhotos.removeView(pr);
	                layoutPhotos.addView(image);
	                Log.i("VK","Photo was added");
	        	}
	        	catch(InterruptedException e )
	        	{
	        		 Log.e("VK updating", e.getMessage());	
	        	} catch (ExecutionException e) {
					Log.e("VK updating", e.getMessage());
				}
	        	// The spinner returns only while the reported count exceeds the photos parsed so
	        	// far.
	        	if(count > small)
	        		layoutPhotos.addView(pr);
	        }		
	    }
		
		@Override
		protected Void doInBackground(Void... arg0) {	
		 	 // getProfiles in XML, with birth date, city, education and two photo sizes.
		 	 String request = "https://api.vkontakte.ru/method/getProfiles.xml?uid="+userID + "&fields=bdate,city,education,photo_big,photo_medium";
		 	 if(vk_token != null && !vk_token.equals(""))
		 		 request+="&access_token=" + vk_token;
				 try {
					info = executeGet(request);
					parseInformation();
					// finish() ends the screen but not this method, which still goes on to the
					// photo request; onDestroy then cancels the task.
					if(aUserName.equals(""))
						ProfileLoaderActivity.this.finish();
				} catch (Exception e) {
					Log.e("VK loading info", e.getMessage());
					ProfileLoaderActivity.this.finish();
				} 
	    		 
		 	 // First page: up to 50 photos with no offset; parsePhotos asks for the following
		 	 // pages.
		 	 request = "https://api.vkontakte.ru/method/photos.getAll.xml?owner_id="+userID + "&count=50";
		 	 if(vk_token != null && !vk_token.equals(""))
		 		 request+="&access_token=" + vk_token;
	    	 try 
						{photosInfo = executeGet(request);
						 // parsePhotos publishes thumbnails as it parses, so a failure here keeps
						 // those already shown.
						 parsePhotos();	
						}
	    	 catch (Exception e) {
	    		Log.e("VK loading photos", e.getMessage());
				}
			return null;
		}
		
		/**
		 * Parses the getProfiles XML, downloads the avatar and builds the header strings, then
		 * publishes them. It runs on the worker thread, so the network calls here are allowed.
		 */
		private void parseInformation() throws ParserConfigurationException, SAXException, IOException, InterruptedException, ExecutionException
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			byte[] bytes = info.getBytes();
			Document doc = builder.parse(new ByteArrayInputStream(bytes));
           	String name="";
           	String bdate = "";
			String city = ""; 
		 	String university = ""; 
		 	String faculty = "";
		 	String picture = "";
		 	String graduation="";
			Element f;
			NodeList fields;
			Node field;
			
           	NodeList children = doc.getDocumentElement().getChildNodes();
            
           	// Every element child of the root is treated as a user and its element children as
           	// fields; with several users, their values merge.
           	for ( int i = 0 ; i < children.getLength() ; i++ )
           		{
           		Node child = children.item(i);
           		if ( child instanceof Element )
           			{
           			  fields = child.getChildNodes();
           			  for ( int j = 0 ; j < fields.getLength() ; j++ )
           			  {
           				 field = fields.item(j);
           				 if ( field instanceof Element )
           				 {
           					 f = (Element) field;
           					 Text textNode = (Text) f.getFirstChild();
           					 // Elements with no child, such as empty tags, are skipped; the cast
           					 // expects the first child to be text.
           					 if (textNode==null)
           						 continue;
           					 String text = textNode.getData().trim();
           					 String tag = f.getTagName();
           					// "null" and "0" mark unset values and are skipped, so a city id of 0
           					// never reaches getCityNameByID.
           					if (text.equalsIgnoreCase("null")||text.equals("0"))
           						continue;
           					 if (tag.equalsIgnoreCase("first_name"))
           					 {
           						 // first_name and last_name are appended in document order, each
           						 // with a trailing space: "A" then "B" gives "A B ".
           						 name = name + text + " ";
           					 }
           					 else if(tag.equalsIgnoreCase("last_name"))   
           					 {
           						 name = name + text + " ";
           					 }
           					 else if(tag.equalsIgnoreCase("bdate")||tag.equalsIgnoreCase("birthdate"))
           					 {
           						 bdate = text;
           					 }
           					else if(tag.equalsIgnoreCase("city"))
           					 {
           						 city = text;
           					 }
           					else if(tag.equalsIgnoreCase("university_name"))
           					 {
           						 university = text;
           					 }
           					else if(tag.equalsIgnoreCase("faculty_name"))
           					 {
           						 faculty = text;
           					 }
           					else if(tag.equalsIgnoreCase("graduation"))
           					 {
           						 graduation = text;
           					 }
           					else if(tag.equalsIgnoreCase("photo_medium"))
           					 {
           						 picture = text;
           					 }
           					else if(tag.equalsIgnoreCase("photo_big"))
          					 {
          						 pictureBig = text;
          					 }
           				}
           			  }  			  			  
           			}       			       			   
           		}
		 	// photo_medium becomes the avatar; photo_big is kept in pictureBig.
		 	bitmap = DownloadImage.download(picture);
		 	String info ="";
		 	 
		 	// aUserName is set only when a name was found.
		 	if(!name.equals(""))
		 		this.aUserName = name;
		 	if(!bdate.equals(""))
		 	{
		 		// VK gives day.month[.year]; getDate turns it into a day and a Russian month name.
		 		bdate = getDate(bdate);
		 		info= getString(R.string.birthdate) + " " + bdate + "\n";
		 	}
		 	// The city field is an id; each getCityNameByID call makes its own request, and the
		 	// city line is added only when a name comes back.
		 	if(!city.equals("")&& !getCityNameByID(city).equals(""))
		 	{
		 		info+=getString(R.string.city) + " " + getCityNameByID(city) + "\n";
		 	}
		 	if(!university.equals("") && !graduation.equals(""))
		 	{
		 		// University and graduation year are joined by an apostrophe; without a year, only
		 		// the university is shown.
		 		info+=getString(R.string.university) + " " + university+ "'" + graduation + "\n";
		 	}
		 	else if(!university.equals("") && !university.equals(null))
		 	{
		 		info+=getString(R.string.university) + " " + university +"\n";
		 	}
		 	if(!faculty.equals(""))
		 		info+=getString(R.string.faculty) + " " + faculty;
		 	this.aUserInfo = info;
		 	// Sends the header to the first branch of onProgressUpdate.
		 	publishProgress();
		}
		
		private void parsePhotos() throws ParserConfigurationException, SAXException, IOException, InterruptedException, ExecutionException, URISyntaxException
		 {
			// loop is the next page number; last holds small at the start of a pass, to tell
			// whether the page added anything.
			int loop=1, last;
			do
			{
			last = small;
		 	NodeList children;
		 	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			byte[] bytes = photosInfo.getBytes();
			Document doc = builder.parse(new ByteArrayInputStream(bytes));
			children = doc.getDocumentElement().getChildNodes();
			Element f;
			String text;
			Text textNode;
			String tag;
			Node child;
			for ( int i = 0 ; i < children.getLength() ; i++ )
       		{
       		child = children.item(i);
       		if ( child instanceof Element )
       			{
       			f = (Element) child;
       			tag = f.getTagName();
       			if(tag.equalsIgnoreCase("count"))
       			{
       				textNode = (Text) f.getFirstChild();
   					text = textNode.getData().trim();
   					// The count element gives the total number of photos; only its first non-zero
   					// value sizes the arrays, guarded by add.
   					count = Integer.parseInt(text);
   					if(count != 0 && add==0)
   					{
   						smallPhotos = new String[count];
   						bigPhotos = new String[count];
   						add = 1;
   						publishProgress();
   						// Pauses so the spinner is in place before the first thumbnail update.
   						Thread.sleep(1000);
   					}
       			}
       			else if(tag.equalsIgnoreCase("photo"))
       			{
   					  // Each photo element yields one src_big and one src_small, so both counters
   					  // advance together and the two arrays stay aligned.
   					  NodeList nodes = child.getChildNodes();
   					  
   					  for ( int j = 0 ; j < nodes.getLength() ; j++ )
       				  {
       					 Node at = nodes.item(j);
       					 if ( at instanceof Element )
       					 {
       						 Element path = (Element) at;
       						 String tagPath = path.getTagName();
       						 if (tagPath.equalsIgnoreCase("src_big"))
       						 {
       							textNode = (Text) path.getFirstChild();
       							text = textNode.getData().trim();
       							bigPhotos[big++]=text;
       						 }
       						 else if(tagPath.equalsIgnoreCase("src_small"))
              					 {
       							textNode = (Text) path.getFirstChild();
       							text = textNode.getData().trim();
       							smallPhotos[small++]=text;
              					 }
      					}
       					 
       				 }
   				  	// One update per photo element; the sleep paces thumbnails to about one per
   				  	// second.
   				  	publishProgress();
   				  	Thread.sleep(1000);	
       			 }
       			}
       		}
			// The next page is requested before the loop condition is checked. With count=120,
			// offsets 0, 50, 100 and 150 are fetched, and the loop ends once small reaches 120, or
			// after a page that added no photo.
			String request = "https://api.vkontakte.ru/method/photos.getAll.xml?owner_id="+userID + "&count=50&offset=" + 50 * loop;
	 		 if(vk_token != null && !vk_token.equals(""))
	 			 request += "&access_token=" + vk_token;
			 photosInfo = executeGet(request);
			 loop++;
			 Thread.sleep(1000);
			}while(count > small && small > last);
		 }
		 
		 /**
		  * Returns null for an unset id; otherwise it returns the text of the last name element
		  * under the root's children, or "" when there is none.
		  */
		 private String getCityNameByID(String cid) throws ParserConfigurationException, SAXException, IOException
		 {
			 if(cid == null || cid.equals("0") || cid.equalsIgnoreCase("null"))
			 {
				 return null;
			 }
			 String request = "https://api.vkontakte.ru/method/places.getCityById.xml?cids="+cid+"&access_token=" + vk_token;
			 String cityName = "";
			 try {
				// On a network error cityName stays "", the parse below then throws, and the
				// exception reaches the caller's catch.
				cityName = executeGet(request);
			} catch (IOException e) {
				Log.e("VK", e.getMessage());
			} catch (URISyntaxException e) {
				Log.e("VK", e.getMessage());
			}
			 DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			 DocumentBuilder builder = factory.newDocumentBuilder();
			 byte[] bytes = cityName.getBytes();
			 Document doc = builder.parse(new ByteArrayInputStream(bytes));
	           	
	            
	           	NodeList children = doc.getDocumentElement().getChildNodes();
	           	String name="";
	           	Element f;
	           	NodeList fields;
				Node field;
				
	           	for ( int i = 0 ; i < children.getLength() ; i++ )
	           		{
	           		Node child = children.item(i);
	           		if ( child instanceof Element )
	           			{
	           			  fields = child.getChildNodes();
	           			  for ( int j = 0 ; j < fields.getLength() ; j++ )
	           			  {
	           				 field = fields.item(j);
	           				 if ( field instanceof Element )
	           				 {
	           					 f = (Element) field;
	           					 Text textNode = (Text) f.getFirstChild();
	           					 String text = textNode.getData().trim();
	           					 String tag = f.getTagName();
	           					 if (tag.equalsIgnoreCase("name"))
	           					 {
	           						 name = text;
	           					 }
	           				 }
	           			  	}  			  			  
	           			}       			       			   
	           		}

			return name;
		 }
	}
	
	/**
	 * Follows the same update order and counters as VKLoader, but reads Graph API JSON and counts
	 * photos per album.
	 */
	private class FBLoader extends AsyncTask<Void, Void, Void>
	{
		private Bitmap bitmap;
		private boolean userPhoto = false;
		private int small = 0;
		private int big = 0;
		private int add = 0;
		private int count = 0;
		private int used = 0;
		private ProgressBar pr;
		private String info;
		private String photosInfo;
		private String aUserName;
		/**
		 * Starts empty, so the += steps in parseInformation build on "".
		 */
		private String aUserInfo = "";
		
		@Override
	    protected void onPreExecute() {
			dialog.setMessage(getString(R.string.loading));
			dialog.show();
	    }
		
		@Override
	    protected void onProgressUpdate(Void... values)
	    {
	    	if(!userPhoto)
	        {
	        	userName.setText(aUserName);
	        	userInfo.setText(aUserInfo);
	        	userPhoto = true;
	        	userPic.setImageBitmap(bitmap);
	        	// This loader uses cancel(), which also calls any cancel listener before
	        	// dismissing the dialog.
	        	if(dialog.isShowing())
	        		dialog.cancel();
	        }
	    	else if(add == 1)
	    	{
	    		pr = new ProgressBar(ProfileLoaderActivity.this);
	    		pr.setPadding(20, 20, 20, 20);
	            layoutPhotos.addView(pr);
	    		add = 2;
	    	}
	        else
	        {
	        	ImageView image = new ImageView(ProfileLoaderActivity.this);
	        	image.setId(used++);
	        	try{
	        		image.setImageBitmap(new DownloadImageTask().execute(smallPhotos[used-1]).get());
	        		image.setPadding(5, 5, 5, 5);
	        		image.setClickable(true);
	        		image.setOnClickListener(new android.view.View.OnClickListener(){
	        			public void onClick(View arg0) {
	              			Bundle bundle = new Bundle();  
	              			bundle.putString("id", ""+arg0.getId());
	              			Intent intent = new Intent(ProfileLoaderActivity.this, PictureActivity.class);  
	              			intent.putExtras(bundle);  
	              			startActivity(intent); 
	        			}});
	        		layoutPhotos.removeView(pr);
	                layoutPhotos.addView(image);
	                Log.i("FB","Photo was added");
	        	}
	        	catch(InterruptedException e )
	        	{
	        		 Log.e("FB updating", e.getMessage());	
	        	} catch (ExecutionException e) {
					Log.e("FB updating", e.getMessage());
				}
	        	if(count > small)
	        		layoutPhotos.addView(pr);
	        }		
	    }
		
		@Override
		protected Void doInBackground(Void... arg0) {
			// Graph request for the listed fields; the URL already has "?", so the token follows
			// "&".
			String request = "https://graph.facebook.com/" + userID + "?fields=id,name,birthday,location,hometown,education";
			if(fb_token != null && !fb_token.equals(""))
		 		 request += "&access_token=" + fb_token;
			 try {
				info = executeGet(request);
				parseInformation();
				if(aUserName.equals(""))
					ProfileLoaderActivity.this.finish();
			} catch (FacebookError e) {
				Log.e("FB loading info", "error");
				ProfileLoaderActivity.this.finish();
			} catch (Exception e) {
				Log.e("FB loading info", "error");
				ProfileLoaderActivity.this.finish();
			} 
			
			// Albums come back nested under "albums", each with an id and a photo count.
			request = "https://graph.facebook.com/" + userID + "?fields=albums";
 	 		if(fb_token != null && !fb_token.equals(""))
 	 			 request+="&access_token=" + fb_token;
	    	 try 
						{photosInfo = executeGet(request);
						 parsePhotos();	
						}
	    	 catch (FacebookError e) {
	    		Log.e("FB loading photos", e.getMessage());
				} 
	    	 catch (Exception e) {
	    		Log.e("FB loading photos", e.getMessage());
			}
			return null;
		}
		/**
		 * Builds the header from Graph JSON. The name is required, and a missing one throws to
		 * doInBackground, which finishes; the other fields are optional and are skipped on
		 * JSONException.
		 */
		private void parseInformation() throws JSONException, FacebookError, InterruptedException {
			JSONObject json = Util.parseJson(info);
			aUserName = json.getString("name");
			// The avatar comes from the picture endpoint for the user id, not from the JSON.
			String picture = "https://graph.facebook.com/" + userID +"/picture?type=normal";			
			bitmap = DownloadImage.download(picture);
			String bdate = "";
			try{
				bdate = json.getString("birthday");
			}
			catch(JSONException e){
			}
			String city ="";
			try{
				city = json.getJSONObject("location").getString("name");
			}
			catch(JSONException e){
			}
			// When both are present, hometown overwrites location.
			try{
				city = json.getJSONObject("hometown").getString("name");
			}
			catch(JSONException e){
			}
			String education_history = "";
			int i = 0;
			try{
				// A missing school name ends the loop, keeping the entries already added.
				JSONArray universities = json.getJSONArray("education");	
				for(i = 0; i < universities.length(); i++)
				{
					String education = "";
					JSONObject university = universities.getJSONObject(i);
					String type = university.getString("type");
					// Types other than High School and College get no prefix.
					if(type.equalsIgnoreCase("High School"))
						education += getString(R.string.school) + " ";
					else if(type.equalsIgnoreCase("College"))
						education += getString(R.string.university) + " ";
					String name = university.getJSONObject("school").getString("name");
					education += name;
					education_history += education;
					try{
						String graduation = university.getJSONObject("year").getString("name");
						education_history += "'" + graduation;
					}
					catch(JSONException e)
					{
						Log.i("FB","There is no graduation year information");
					}
					try{
						// Only the first concentration is shown.
						String faculty = university.getJSONArray("concentration").getJSONObject(0).getString("name");
						education_history += "\n" + getString(R.string.faculty) + " " + faculty; 
					}
					catch(JSONException e)
					{
						Log.i("FB","There is no faculty information");
					}
					// Example: College at "S", with year "Y" and concentration "F", adds the
					// university label and " S'Y", then a line with the faculty label and " F",
					// then a newline.
					education_history += "\n";
				}
			}
			catch(JSONException e)
			{
				Log.i("FB","There is no education information");
			}
			
			if(!bdate.equals("")){
				// Graph gives month/day[/year]; getDate swaps the order when auth is "fb".
				bdate = getDate(bdate);
				aUserInfo = getString(R.string.birthdate) + " " + bdate + "\n";
			}
			if(!city.equals("")){
				aUserInfo += getString(R.string.city) + " " + city + "\n";
			}
			if(!education_history.equals("")){
				aUserInfo += getString(R.string.education) + "\n" + education_history;
			}			
			publishProgress();
		}
		
		/**
		 * Sums photo counts over albums, capping each at 25, and sizes the arrays. It then fetches
		 * each album's photos and publishes one thumbnail per photo.
		 */
		private void parsePhotos() throws JSONException, FacebookError, IOException, URISyntaxException, InterruptedException
		{
			LinkedList<String> albumIds = new LinkedList<String>();
			JSONObject response = Util.parseJson(photosInfo);
			JSONArray data = response.getJSONObject("albums").getJSONArray("data");
			int n = data.length();
			for(int i = 0; i < n; i++)
			{
				albumIds.add(data.getJSONObject(i).getString("id"));
				try{
					int k = Integer.parseInt(data.getJSONObject(i).getString("count"));
					// Albums of 40 and 10 photos give a count of 25 + 10 = 35.
					if(k > 25)
						count+=25;
					else
						count += k;
				}
				catch(JSONException e){
					// One album without a count stops photo loading before any array is sized.
					return;
				}
			}
			// With no photos, no spinner is requested and the arrays are empty.
			if(count != 0)
			{
				add = 1;
				publishProgress();
				Thread.sleep(1000);
			}
			smallPhotos = new String[count];
			bigPhotos = new String[count];
			for(int i = 0; i < n; i++)
			{
				// One request per album, in the order the albums were listed.
				String photos = executeGet("https://graph.facebook.com/" + albumIds.get(i) + "/photos?access_token=" + fb_token);
				JSONObject res = Util.parseJson(photos);
				JSONArray dat = res.getJSONArray("data");
				int m = dat.length();
				
				for(int j = 0; j < m; j++)
				{
					// picture is the small image and source the full one; small and big advance
					// together.
					smallPhotos[small] = dat.getJSONObject(j).getString("picture");
					bigPhotos[big++] = dat.getJSONObject(j).getString("source");
					// bitmap is overwritten for each photo; onProgressUpdate only reads it in its
					// first branch.
					bitmap = DownloadImage.download(smallPhotos[small++]);	
					publishProgress();
					Thread.sleep(1000);
				}
			}
		}
	}

	/**
	 * Sends a GET through a new DefaultHttpClient and returns the body as text, with the platform
	 * line separator after every line. The status code is not checked, so error pages come back as
	 * text too. A URL the URI class rejects throws URISyntaxException.
	 */
	public String executeGet(String request) throws IOException, URISyntaxException{
		 BufferedReader in = null;
		 try {
			 HttpClient client = new DefaultHttpClient();
			 HttpGet r = new HttpGet(); 
			 r.setURI(new URI(request));
			 HttpResponse response = client.execute(r);
			 in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			 StringBuffer sb = new StringBuffer("");
			 String line = "";
			 String NL = System.getProperty("line.separator");
			 while ((line = in.readLine()) != null) {
			 sb.append(line + NL);
			 }
			 // A second close of a BufferedReader has no effect; the finally block covers the
			 // exception path.
			 in.close();
			 return sb.toString();
			 } 
		 finally {
			 if (in != null) {
				 in.close();
			 }
		 }
	 }
	
	/**
	 * Turns a day and month into "<day> <Russian month name>" and adds the year when present. VK
	 * dates are day.month[.year] and Facebook dates month/day[/year], chosen by auth; a string
	 * with neither separator comes back unchanged.
	 */
	public String getDate(String bdate){
		// Runs of dots are split on first; with no dot, runs of slashes are used.
		String[] date = bdate.split("[.]+");
		if(date.length == 1)
			date = bdate.split("[//]+");	
		if(date.length >= 2){
			int month;
			if(auth.equals("fb"))
			{
				month = Integer.parseInt(date[0]);
				// Example for "fb": "03/07" gives month 3 and day "7", so the result is "7 марта".
				date[0] = String.valueOf(Integer.parseInt(date[1]));
			}
			else
			{
				// Example for VK: "05.11" gives day "5" and month 11, so the result is "5 ноября".
				// parseInt drops the leading zero, and non-numeric parts throw
				// NumberFormatException.
				date[0] = String.valueOf(Integer.parseInt(date[0]));
				month = Integer.parseInt(date[1]);			
			}
			// A month outside 1 to 12 leaves bdate as it was given.
			switch( month )
			{
				case 1: bdate = date[0] + " января"; break;
				case 2: bdate = date[0] + " февраля"; break;
				case 3: bdate = date[0] + " марта"; break;
				case 4: bdate = date[0] + " апреля"; break;
				case 5: bdate = date[0] + " мая"; break;
				case 6: bdate = date[0] + " июня"; break;
				case 7: bdate = date[0] + " июля"; break;
				case 8: bdate = date[0] + " августа"; break;
				case 9: bdate = date[0] + " сентября"; break;
				case 10: bdate = date[0] + " октября"; break;
				case 11: bdate = date[0] + " ноября"; break;
				case 12: bdate = date[0] + " декабря"; break;
			}
			if(date.length == 3)
				bdate = bdate + " " + date[2];
		}
		return bdate;
	} 

}
