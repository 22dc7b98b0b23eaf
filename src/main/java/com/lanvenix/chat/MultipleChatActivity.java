/*
 * Hosts several room chats side by side in a ViewFlipper: each page is inflated from
 * R.layout.chat, wrapped in a Chat, and kept in the static chat list, whose index matches the
 * flipper child index and RoomDefinitionActivity.openedRooms. Pages come from the launch intent in
 * onCreate and later from onActivityResult or onNewIntent. The repeating task and each new page
 * hand LoadThread jobs to the shared executer. Horizontal flings switch pages through
 * MyGestureDetector. Unread counts in updatedRooms are subtracted from the title-bar updates
 * counter when a room is shown or closed.
 */
package com.lanvenix.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.parse.PushService;
import com.lanvenix.R;
import com.lanvenix.auth.LoginActivity;
import com.lanvenix.profile.ProfileLoaderActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MultipleChatActivity extends Activity  {
	/**
	 * Thresholds for MyGestureDetector.onFling: distances in pixels, velocity in pixels per
	 * second.
	 */
	private static final int SWIPE_MIN_DISTANCE = 100;
	private static final int SWIPE_MAX_OFF_PATH = 200;
	private static final int SWIPE_THRESHOLD_VELOCITY = 150;
	/**
	 * Runs on the main thread through timer, first posted at the end of onCreate. Each run shows
	 * or hides the bad-connection banner and, while online, queues a LoadThread for every open
	 * chat.
	 */
	private Runnable task = new Runnable(){
		@Override
		public void run() {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(
                    Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			// The banner is animated out only if it is currently shown, so the out animation does
			// not replay every six seconds.
			if (netInfo != null && netInfo.isConnectedOrConnecting()){
				if (badconnection.isShown()){
					Animation anim = AnimationUtils.loadAnimation(context, R.layout.badconnection_out);
					badconnection.startAnimation(anim);
					badconnection.setVisibility(View.INVISIBLE);
				}
				// Chats whose getLastID() is -1 are skipped and get no periodic load.
				for (int i=0;i<chat.size();i++){
					if (MultipleChatActivity.chat.get(i).getLastID()!=-1){
						LoadThread loadTask = new LoadThread(chat.get(i),deviceID,auth,nick,context);
		       			executer.execute(loadTask);
					}
				}
			}else{
				if (!badconnection.isShown()){
					badconnection.setVisibility(View.VISIBLE);
					Animation anim = AnimationUtils.loadAnimation(context, R.layout.badconnection_in);
					badconnection.startAnimation(anim);
				}
			}
			// The task reposts itself whether or not there is a network, so polling goes on until
			// onDestroy removes the callback.
			timer.postDelayed(this, 6000);
		}
	};
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {
        }
    };
	/**
	 * Identity shared as statics with the LoadThread and InitThread jobs: set from preferences in
	 * onCreate and again after login in onActivityResult; all stay null for a guest.
	 */
	public static String deviceID;
	public static String auth;
	public static String nick;
	public static Map<String, Bitmap> userPhoto=new HashMap<String, Bitmap>();
	ImageButton star;
	public static boolean guest=false;
	/**
	 * Unread count per room ID; the updates text is kept as the sum of these counts, and entries
	 * are zeroed or removed as rooms are shown or closed.
	 */
	public static Map<String,Integer> updatedRooms=new HashMap<String, Integer>();
	/**
	 * Index i is the Chat of flipper child i and of openedRooms entry i; adding or removing a page
	 * must change all three at the same index.
	 */
	public static List<Chat> chat;
	private static Activity context;
	public static ViewFlipper vf;
	LinearLayout badconnection;
	String text;
	private Handler timer;
	public static TextView updates;
	ImageButton updates_png;
	public static boolean onBack = false;
	GoogleAnalyticsTracker tracker;
	/**
	 * Shared by the polling task and new pages; with an unbounded LinkedBlockingQueue the pool
	 * does not grow past its two core threads, so later jobs wait in the queue.
	 */
	public static ThreadPoolExecutor executer;
	/**
	 * Read once from preferences; when true, events go only to Flurry and the Google tracker is
	 * never started or used.
	 */
	boolean empatika;
	GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Subscribes to Parse push so a notification opens this activity; its payload arrives in
	    // the com.parse.Data extra handled below and in onActivityResult.
	    PushService.subscribe(this, "", MultipleChatActivity.class);
	   	context=MultipleChatActivity.this;
   		onBack=false;
        // Must come before setContentView, or the later setFeatureInt call for the custom title
        // cannot take effect.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
       	setContentView(R.layout.main);
       	badconnection=(LinearLayout) context.findViewById(R.id.badconnection);
       	MultipleChatActivity.vf=(ViewFlipper)findViewById(R.id.details);
       	// Touches on each message list go through gestureListener into this detector, so a fling
       	// over the messages switches rooms.
       	gestureDetector = new GestureDetector(new MyGestureDetector());
       	gestureListener = new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        return gestureDetector.onTouchEvent(event);
		    }
		};  
       	LayoutInflater vi=(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		View newChat=vi.inflate(R.layout.chat, null);
       	// The first page becomes flipper child 0, matching chat index 0 created below.
       	MultipleChatActivity.vf.addView(newChat);
       	SharedPreferences prefs=getSharedPreferences("Prefs", Context.MODE_PRIVATE);
       	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
       	empatika=prefs.getBoolean("empatika", false);
       	tracker=GoogleAnalyticsTracker.getInstance();
		if (!empatika){
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		 	   tracker.startNewSession("UA-XXXXXXXX-X", this);
		}
       	FlurryAgent.onPageView();
       	if (!empatika){
       		tracker.trackPageView("/roomchosen");
       	}
       	// An "authorized" value of "vk" (any case) reads the vkontakte keys; any other non-null
       	// value reads the facebook keys; a missing value puts the user in guest mode.
       	auth=prefs.getString("authorized", null);
    	if (auth!=null){
    		if (auth.equalsIgnoreCase("vk")){
	        	deviceID=prefs.getString("vkontakte_username", null);
    			nick=prefs.getString("vkontakte_nick", null);
    		}else{
    			deviceID=prefs.getString("facebook_username", null);
    			nick=prefs.getString("facebook_nick", null);
    		}
    		guest=false;
    	}else guest=true;
       	ListView lv=(ListView) newChat.findViewById(R.id.list);
       	lv.setOnTouchListener(gestureListener);
		registerForContextMenu(lv);
		ListView userList=(ListView) newChat.findViewById(R.id.userList);
		registerForContextMenu(userList);
       	// A plain tap on a user opens the same context menu a long press would, so
       	// onContextItemSelected handles both.
       	userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0,View v, int pos, long id) {
				context.openContextMenu(v);
				FlurryAgent.onEvent("UserTaped");
				if (!empatika){
					tracker.trackEvent("Events", "UserTaped", "", 1);
				}
			}
		});
       	// A "Selected Room" extra takes priority; otherwise the room is built from a push payload
       	// carrying roomID, lat, lon, name, online and stars, with distance computed by
       	// getDistance.
       	Bundle extras = getIntent().getExtras();
       	Room r=null;
		if(extras != null){
			r=(Room) extras.getSerializable("Selected Room");
			// Opened by a push: the payload names the room, as in onActivityResult.
			if (r==null&&extras.getString("com.parse.Data")!=null){
				try {
					JSONObject jObject = new JSONObject(extras.getString("com.parse.Data"));
					r=new Room(jObject.getString("roomID"),getDistance(jObject.getDouble("lat"),jObject.getDouble("lon")),false,
							jObject.getString("name"),jObject.getInt("online"),jObject.getInt("stars"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// Added before the Chat so openedRooms index 0 lines up with chat index 0.
		RoomDefinitionActivity.openedRooms.add(r);
       	TextView roomName=(TextView) newChat.findViewById(R.id.roomName);
       	TextView distance=(TextView)newChat.findViewById(R.id.distance);
       	TextView stars=(TextView)newChat.findViewById(R.id.stars);
       	TextView usersOnline=(TextView) newChat.findViewById(R.id.userOnline);
       	EditText newMess=(EditText) newChat.findViewById(R.id.newMess);
       	newMess.setOnClickListener(guestListener);
       	ImageButton send=(ImageButton) newChat.findViewById(R.id.send);
       	ProgressBar chatbar=(ProgressBar) newChat.findViewById(R.id.chatbar);
       	LinearLayout listLayout=(LinearLayout) newChat.findViewById(R.id.listLayout);
       	MultiDirectionSlidingDrawer slider=(MultiDirectionSlidingDrawer) newChat.findViewById(R.id.slider);
       	slider.setOnDrawerOpenListener(new MultiDirectionSlidingDrawer.OnDrawerOpenListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onDrawerOpened() {
				FlurryAgent.onEvent("userListOpened");
				if (!empatika){
					tracker.trackEvent("Events", "userListOpened", "", 1);
				}
			}
		});
       	chat=new ArrayList<Chat>();
       	Chat chat1=new Chat(this,context, r, lv, userList, stars,distance,usersOnline,roomName,newMess,send,chatbar,listLayout,slider);
       	MultipleChatActivity.chat.add(chat1);
       	// Core 2, maximum 4 threads, idle threads kept 4000 ms.
       	MultipleChatActivity.executer=new ThreadPoolExecutor(2, 4,4000,TimeUnit.MILLISECONDS,new LinkedBlockingQueue<Runnable>());
       	timer=new Handler();
       	// The first page is loaded at once, and the polling task is posted immediately after, so
       	// its first pass also runs on the next main-loop turn.
       	LoadThread loadTask = new LoadThread(chat1,deviceID,auth,nick,context);
       	executer.execute(loadTask);
       	
       	timer.post(task);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.chat_titlebar);
        // star and the updates views are looked up only after setFeatureInt has installed the
        // custom title layout.
        star=(ImageButton) findViewById(R.id.chat_star);
        if (r.isMine())star.setImageResource(R.drawable.star_on);
        star.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!guest){
				    // Always acts on the room of the currently displayed page, not the one from
				    // onCreate; guests cannot change subscriptions.
				    Room r=MultipleChatActivity.chat.get(MultipleChatActivity.vf.getDisplayedChild()).getRoom();
					if (r.isMine()){
						star.setImageResource(R.drawable.star_off);
		        	    SubReq.subscribe(r.getID(), prefs, false);
		        	    FlurryAgent.onEvent("unsubscribeRoom");
		        	    if (!empatika){
		        	    	tracker.trackEvent("Events", "unsubscribeRoom", "", 1);
		        	    }
		        	    r.mychat=false;
					}else{
						star.setImageResource(R.drawable.star_on);
						SubReq.subscribe(r.getID(), prefs, true);
		        	    FlurryAgent.onEvent("subscribeRoom");
		        	    if (!empatika){
		        	    	tracker.trackEvent("Events", "subscribeRoom", "", 1);
		        	    }
		        	    r.mychat=true;
					}
				}
			}
		});
       	updates=(TextView) findViewById(R.id.updates);
		updates_png=(ImageButton) findViewById(R.id.updates_png);
		updates_png.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(context,RoomDefinitionActivity.class);
				// The static selected value is set before the activity starts; the chosen room
				// returns through onActivityResult with request code 1.
				RoomDefinitionActivity.selected=3;
				intent.setType("new room");
				FlurryAgent.onEvent("NotificationClick");
				if (!empatika){
					tracker.trackEvent("Events", "NotificationClick", "", 1);
				}
				startActivityForResult(intent, 1);
		}
		});
	}
	/**
	 * Back closes the displayed room page; if it is the last page, the activity is also finished.
	 */
	public boolean onKeyDown(int keyCode,KeyEvent event) {
        if (keyCode==KeyEvent.KEYCODE_BACK) {
        	if (MultipleChatActivity.chat.size()<=1)finish();
        	Room r=MultipleChatActivity.chat.get(MultipleChatActivity.vf.getDisplayedChild()).getRoom();
        	// Each removal reads getDisplayedChild() again, so the chat and openedRooms entries
        	// must be removed before the flipper child; after removeViewAt the index would point
        	// at another page.
        	MultipleChatActivity.chat.remove(MultipleChatActivity.vf.getDisplayedChild());
    		RoomDefinitionActivity.openedRooms.remove(MultipleChatActivity.vf.getDisplayedChild());
        	vf.removeViewAt(vf.getDisplayedChild());
        	// The closed room's unread count is dropped and subtracted from the counter: with "7"
        	// shown and a count of 3 the text becomes "4", and with a count of 7 it is cleared.
        	if (updatedRooms.containsKey(r.getID())){
        		int cnt=updatedRooms.get(r.getID());
        		updatedRooms.remove(r.getID());
        		String upd=updates.getText().toString();
 				if (!upd.equals("")){
 					int i=Integer.parseInt(upd)-cnt;
 					if (i!=0)updates.setText(i+"");
 						else{
 							updates.setText("");
 					}
 				}
        	}
    		FlurryAgent.onEvent("showRooms_buttonClicked");
    		if (!empatika){
    			tracker.trackEvent("Events", "showRooms_buttonClicked", "", 1);
    		}
        }
		return false;
	}
    /**
     * Attached to every message field; only a guest tap raises the login prompt, and accepting
     * starts LoginActivity with request code 0.
     */
    View.OnClickListener guestListener=new View.OnClickListener(){

		@Override
		public void onClick(View arg0) {
			if (guest){
				DialogInterface.OnClickListener dialogClickListener=new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
				        switch (which){
				        case DialogInterface.BUTTON_POSITIVE:
							Intent intent=new Intent(getApplicationContext(),LoginActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.setType("Registration");
							startActivityForResult(intent, 0);
							break;
				        }
				        // Runs after either button, so the soft keyboard is toggled whether or not
				        // the user chose to log in.
				        InputMethodManager imm = (InputMethodManager)getSystemService(
			      		      Context.INPUT_METHOD_SERVICE);
				        if (imm!=null)imm.toggleSoftInput(InputMethodManager.SHOW_FORCED | InputMethodManager.SHOW_IMPLICIT, 0);
				    }
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("You are still in guest mode. Do you want to log in?").setPositiveButton("Sure", dialogClickListener)
					    .setNegativeButton("No, thanks", dialogClickListener).show();
			}
		}
    };

	/**
	 * A returned room is opened as a new page, or its existing page is shown; a null intent with
	 * request code 0 means the login flow ended, and preferences are read again.
	 */
	protected void onActivityResult(int requestCode,int resultCode,Intent intent){
		if (intent!=null){
		   	Room r=(Room)intent.getSerializableExtra("Selected Room");
		   	// Without a "Selected Room" extra the room must come from a push payload; a missing
		   	// field or bad JSON returns without opening anything.
		   	if (r==null){
		   		Log.v("push","com.parse.Data");
		   		if (intent.getExtras()!=null){
					String msg=intent.getExtras().getString("com.parse.Data");
			    	try {
						JSONObject jObject = new JSONObject(msg);
						double lon=jObject.getDouble("lon");
						double lat=jObject.getDouble("lat");
						String roomname=jObject.getString("name");
						String roomid=jObject.getString("roomID");
						int stars=jObject.getInt("stars");
						int online=jObject.getInt("online");
						int dist=getDistance(lat,lon);
						r=new Room(roomid,dist,false,roomname,online,stars);
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					} catch (Exception e) {
						return;
					}
		   		}
		   	}
			if (r!=null){
				// Room IDs are compared, so an already open room only switches the flipper to its
				// page instead of adding a duplicate.
				for (int i=0;i<chat.size();i++){
					if (chat.get(i).getRoom().getID().equals(r.getID())){
						vf.setDisplayedChild(i);
						return;
					}
				}
				// Builds the page in the same order as onCreate, so openedRooms, flipper children
				// and chat stay aligned at the new last index.
				RoomDefinitionActivity.openedRooms.add(r);
				LayoutInflater vi=(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
				View newChat=vi.inflate(R.layout.chat, null);
				vf.addView(newChat);
				vf.setInAnimation(AnimationUtils.loadAnimation(context,R.anim.push_left_in));
				vf.setOutAnimation(AnimationUtils.loadAnimation(context,R.anim.push_left_out));
				// The new page is appended, so its index is getChildCount()-1 and it matches the
				// chat entry added just below.
				vf.setDisplayedChild(vf.getChildCount()-1);
				ListView lv=(ListView) newChat.findViewById(R.id.list);
			    lv.setOnTouchListener(gestureListener);
				registerForContextMenu(lv);
				ListView userList=(ListView) newChat.findViewById(R.id.userList);
				registerForContextMenu(userList);
		       	userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) {
						context.openContextMenu(v);
						FlurryAgent.onEvent("UserTaped");
						if (!empatika){
							tracker.trackEvent("Events", "UserTaped", "", 1);
						}
					}
				});
			   	TextView roomName=(TextView) newChat.findViewById(R.id.roomName);
			   	TextView distance=(TextView)newChat.findViewById(R.id.distance);
			   	TextView stars=(TextView)newChat.findViewById(R.id.stars);
			   	TextView usersOnline=(TextView) newChat.findViewById(R.id.userOnline);
			   	EditText newMess=(EditText) newChat.findViewById(R.id.newMess);
			   	newMess.setOnClickListener(guestListener);
			   	ImageButton send=(ImageButton) newChat.findViewById(R.id.send);
			   	ProgressBar chatbar=(ProgressBar) newChat.findViewById(R.id.chatbar);
			   	LinearLayout listLayout=(LinearLayout) newChat.findViewById(R.id.listLayout);
		       	MultiDirectionSlidingDrawer slider=(MultiDirectionSlidingDrawer) newChat.findViewById(R.id.slider);
			   	
			   	Chat chat1=new Chat(this,context, r, lv, userList, stars,distance,usersOnline,roomName,newMess,send,chatbar,listLayout,slider);
			   	chat.add(chat1);
				LoadThread loadTask = new LoadThread(chat1,deviceID,auth,nick,context);
		       	executer.execute(loadTask);
		       	// The title star follows the room just shown, since it reflects only the displayed
		       	// page.
		       	if (r.isMine())star.setImageResource(R.drawable.star_on);else
		       		star.setImageResource(R.drawable.star_off);
			}
		}else if (requestCode==0){
				SharedPreferences prefs=getSharedPreferences("Prefs", Context.MODE_PRIVATE);
				auth=prefs.getString("authorized", null);
		    	if (auth!=null){
		    		if (auth.equalsIgnoreCase("vk")){
			        	deviceID=prefs.getString("vkontakte_username", null);
		    			nick=prefs.getString("vkontakte_nick", null);
		    		}else{
		    			deviceID=prefs.getString("facebook_username", null);
		    			nick=prefs.getString("facebook_nick", null);
		    		}
					guest=false;
					// After a successful login every open room gets an InitThread with the new
					// identity.
					for (int i=0;i<chat.size();i++){
						Chat c=chat.get(i);
						InitThread initTask=new InitThread(auth,deviceID,c.getRoom().getID());
						executer.execute(initTask);
					}
		    	}else guest=true;
		}
	}
	@Override
	public void onStop(){
		super.onStop();
		// Static flag: true while the activity is stopped, cleared again in onRestart.
		MultipleChatActivity.onBack=true;
	}
	@Override
	public void onRestart(){
		super.onRestart();
		MultipleChatActivity.onBack=false;
		 // When returning, the displayed room's unread count is subtracted from the counter and
		 // set to 0, keeping its key in updatedRooms.
		 Room r=MultipleChatActivity.chat.get(MultipleChatActivity.vf.getDisplayedChild()).getRoom();
    	if (updatedRooms.containsKey(r.getID())){
    		int cnt=updatedRooms.get(r.getID());
    		updatedRooms.put(r.getID(),0);
    		String upd=updates.getText().toString();
				if (!upd.equals("")){
					int i=Integer.parseInt(upd)-cnt;
					if (i!=0)updates.setText(i+"");
						else{
						updates.setText("");
					}
				}
    	}
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		// The callback is removed first so the task cannot queue more LoadThread jobs into the
		// executer that is shut down next.
		timer.removeCallbacks(task);
		// shutdownNow interrupts running jobs and drops queued ones; the static field is then
		// cleared.
		executer.shutdownNow();
		executer=null;
		if (!empatika){
	        tracker.stopSession();
        }
	}
	
	protected void onNewIntent(Intent intent) {
		// A new intent, such as another push, takes the same path as a room returned from
		// RoomDefinitionActivity.
		onActivityResult(0, 0, intent);
	}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.chatmenu, menu);
        return true;  
    }
    @Override  
    public boolean onOptionsItemSelected(MenuItem item) { 
    	int id=item.getItemId();
    	switch (id){
		case R.id.addNew:
			Intent intent=new Intent(this,RoomDefinitionActivity.class);
			intent.setType("new room");
			RoomDefinitionActivity.selected=0;
			startActivityForResult(intent, 1);
			FlurryAgent.onEvent("JoinRoom");
			if (!empatika){
				tracker.trackEvent("Events", "JoinRoom", "", 1);
			}
			break;
		case R.id.people:
			// Opens the user drawer of the displayed page only.
			MultipleChatActivity.chat.get(MultipleChatActivity.vf.getDisplayedChild()).slider.animateOpen();
			break;
		}
		return true;
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        // Both the message list and the user list use this one menu; the pressed row is resolved
        // in onContextItemSelected.
        FlurryAgent.onEvent("longPressOnMessage");
		if (!empatika){
			tracker.trackEvent("Events", "longPressOnMessage", "", 1);
		}
        inflater.inflate(R.menu.contextmenu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// Finds the target user first: info.id is used as an index into the displayed chat's
    	// Messages or Users, depending on which row layout was pressed.
    	Chat c=MultipleChatActivity.chat.get(MultipleChatActivity.vf.getDisplayedChild());
    	AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	View v=info.targetView;
    	if (v.getId()==R.id.message||v.getId()==R.id.initmessage){
    		Message m=c.Messages.get((int)info.id);
    		c.reciver=new User(m.nick,m.getAuth(),m.getDeviceID());
    	}else if (v.getId()==R.id.userSlot){
    		c.reciver=c.Users.get((int)info.id);
    	}
    	if (c.slider.isOpened())c.slider.animateClose();
    	int itemId=item.getItemId();
    	// A public reply adds the user to publicRecivers, appends "@nick " to the draft, and
    	// clears reciver.
    	if (itemId==R.id.publicReply){
    			if (c.publicRecivers==null)c.publicRecivers=new ArrayList<User>();
    			c.publicRecivers.add(c.reciver);
    			c.newMess.append("@"+c.reciver.getNick()+" ");
    			c.reciver=null;
				FlurryAgent.onEvent("replyTo_buttonClicked");
				if (!empatika){
					tracker.trackEvent("Events", "replyTo_buttonClicked", "", 1);
				}
				if (c.slider.isOpened())c.slider.animateClose();
    		return true;
    	}else if (itemId==R.id.privateReply){
				c.newMess.setText("");
    			c.newMess.append("@"+c.reciver.getNick()+" ");
    			InputMethodManager imm = (InputMethodManager)getSystemService(
      		      Context.INPUT_METHOD_SERVICE);
				if (imm!=null)imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				if (c.slider.isOpened())c.slider.animateClose();
				FlurryAgent.onEvent("private_reply");
				if (!empatika){
					tracker.trackEvent("Events", "private_reply", "", 1);
				}
				return true;
    	}else if (itemId==R.id.profile){
    		Bundle bundle=new Bundle();
    		bundle.putString("id",c.reciver.getDeviceID());
    		bundle.putString("auth", c.reciver.getAuth());
    		Intent intent=new Intent(this,ProfileLoaderActivity.class);
    		intent.putExtras(bundle);
			startActivity(intent);
    	}
    	return false;
    }
    
    /**
     * Haversine distance in whole metres from the location saved in preferences (defaulting to
     * 0,0) to the given point, using an Earth radius of 6371 km.
     */
    private int getDistance(double lat2,double lon2){
		int Radius = 6371;
		SharedPreferences prefs=getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		float lat1=prefs.getFloat("lat", 0);
		float lon1=prefs.getFloat("lon", 0);
		double dLat = (lat2-lat1)* Math.PI / 180;
		double dLon = (lon2-lon1)* Math.PI / 180;
		double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
				Math.cos(lat1* Math.PI / 180) * Math.cos(lat2* Math.PI / 180) *
				Math.sin(dLon/2) * Math.sin(dLon/2);
		// For example, from 0,0 to latitude 1, longitude 0: dLat is 0.017453 rad, c equals dLat, d
		// = 6371 × 0.017453 ≈ 111.195 km, so 111194 is returned.
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
		double d = Radius * c;
		return (int)(d*1000);
	}

	/**
	 * Turns horizontal flings over a message list into page changes and updates the star and
	 * unread counter for the room now shown.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
           boolean handled=false;
           try {
        	   Room r=null;
        	   // Pages are switched only when more than one room is open.
        	   if (MultipleChatActivity.chat.size()>1){
	               // A fling that drifts more than 200 px vertically counts as a scroll and is not
	               // consumed.
	               if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)return false;
	               // Right-to-left, for example from x=400 to x=250 (150 > 100) at 800 px/s, shows
	               // the next page; ViewAnimator wraps from the last page to the first and back.
	               if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY){
	            	    MultipleChatActivity.vf.setInAnimation(AnimationUtils.loadAnimation(MultipleChatActivity.context,R.anim.push_left_in));
	   			       	MultipleChatActivity.vf.setOutAnimation(AnimationUtils.loadAnimation(MultipleChatActivity.context,R.anim.push_left_out));
	   			       	MultipleChatActivity.vf.showNext();
	   			       	FlurryAgent.onEvent("Swipe");
	   			       	if (!empatika){
	   			       		tracker.trackEvent("Events", "Swipe", "", 1);
	   			       	}
	               } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	            	    MultipleChatActivity.vf.setInAnimation(AnimationUtils.loadAnimation(MultipleChatActivity.context,R.anim.push_right_in));
	   			       	MultipleChatActivity.vf.setOutAnimation(AnimationUtils.loadAnimation(MultipleChatActivity.context,R.anim.push_right_out));
	   			       	MultipleChatActivity.vf.showPrevious();
	   			       	FlurryAgent.onEvent("Swipe");
	   			       	if (!empatika){
	   			       		tracker.trackEvent("Events", "Swipe", "", 1);
	   			       	}
	               }
	               // The star and the unread counter are refreshed for whichever page is now
	               // displayed, even when the fling was too short to switch pages.
	               r=MultipleChatActivity.chat.get(MultipleChatActivity.vf.getDisplayedChild()).getRoom();
					if (r.isMine())star.setImageResource(R.drawable.star_on);else
			       		star.setImageResource(R.drawable.star_off);
        	   }
				// The shown room's unread count is subtracted from the counter and zeroed, as in
				// onRestart.
				if (updatedRooms.containsKey(r.getID())){
	           		int cnt=updatedRooms.get(r.getID());
	           		updatedRooms.put(r.getID(),0);
	       			String upd=updates.getText().toString();
					if (!upd.equals("")){
						int i=Integer.parseInt(upd)-cnt;
						if (i!=0)updates.setText(i+"");
							else{
							updates.setText("");
						}
					}
	           	}
				// Only reached when no exception was thrown; any exception is swallowed and the
				// fling is reported as unhandled.
				handled=true;
           }catch (Exception e) {
           }
           return handled;
        }
	}
}
