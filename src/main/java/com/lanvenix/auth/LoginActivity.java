/*
 * Shows the sign-in screen, or skips it. When FbAuth or VkAuth already report a login, onCreate
 * goes straight to RoomDefinitionActivity. Otherwise it shows the button panels, or a
 * bad-connection banner when there is no active network. onClick switches between three panels,
 * recorded in screen as "main", "signin" and "anon", by starting slide animations. onAnimationEnd
 * then uses screen and the animation that ended to hide the old panel and re-enable the new
 * panel's buttons. The fb and vk buttons hand off to FbAuth and VkAuth, whose outcome arrives
 * through onActivityResult and onResume.
 */
package com.lanvenix.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.lanvenix.R;
import com.lanvenix.chat.RoomDefinitionActivity;

public class LoginActivity extends Activity implements View.OnClickListener,Animation.AnimationListener{
    
	protected ImageButton fb,vk,sign_1,sign_2,arrow,sneak,anon;
	protected ImageView warning;
	protected LinearLayout warn_layout;	
	protected Handler timer;
	/**
	 * anim_l and anim carry this activity as listener and are reloaded on every panel switch, so
	 * onAnimationEnd can tell which one ended by identity; anim_2 has no listener and only runs
	 * the delayed outgoing slide.
	 */
	protected Animation anim,anim_l,anim_2;
	/**
	 * Set to "main", "signin" or "anon" at the start of each switch in onClick and read in
	 * onAnimationEnd to decide what to hide and which buttons to enable.
	 */
	protected String screen;
	protected long time;
	/**
	 * Display size read in onCreate and used only to size and crop the warning image.
	 */
	private static int disp_width;
	private static int disp_height;
	boolean empatika;
	/**
	 * Stored in onCreate's online branch and returned by getContext, so it stays null until that
	 * branch has run once.
	 */
	private static Context context;
	/**
	 * Static, and set at the top of every onCreate before the login check; onResume reads it only
	 * when it is not null.
	 */
	private static SharedPreferences prefs;
	private static SharedPreferences.Editor Prefeditor;
	GoogleAnalyticsTracker tracker;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);    
          
        prefs = this.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		Prefeditor =prefs.edit();        
		// The single | evaluates both checks. When either reports a login the room screen starts
		// and onCreate ends there.
		if(FbAuth.fb_check(prefs)|VkAuth.vk_check(prefs)){
			Intent intent = new Intent(LoginActivity.this, RoomDefinitionActivity.class);
	    		LoginActivity.this.startActivity(intent);			
				LoginActivity.this.finish();
				return;
		}
        // The layout is inflated only when no login was found, so every findViewById below depends
        // on this order.
        setContentView(R.layout.login);  
        ConnectivityManager conMgr =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, and that case takes the
        // bad-connection branch.
        if (activeNetwork != null &&  activeNetwork.isConnectedOrConnecting())
        {
        
	        // The starting panel holds only sign_1 and sneak, matching the two buttons made
	        // visible below.
	        screen="main";	
			
	        sign_1=(ImageButton)findViewById(R.id.button_sign_in);
	        sign_2=(ImageButton)findViewById(R.id.button_sign_in_2);
	        sneak=(ImageButton)findViewById(R.id.button_sneak);
	        anon=(ImageButton)findViewById(R.id.button_anon);
	        arrow=(ImageButton)findViewById(R.id.button_arrow);    
	        fb=(ImageButton)findViewById(R.id.button_facebook);
	        vk=(ImageButton)findViewById(R.id.button_vkontakte);   
	        warning=(ImageView)findViewById(R.id.warning);
	        warn_layout=(LinearLayout)findViewById(R.id.warn_layout);
	
	        arrow.setOnClickListener(this);
	        sign_1.setOnClickListener(this);
	        sign_2.setOnClickListener(this);
	        sneak.setOnClickListener(this);
	        fb.setOnClickListener(this);
	        vk.setOnClickListener(this);
	        anon.setOnClickListener(this);
	        // Setting a listener makes a button clickable; the hidden panels' buttons wait for
	        // their transition to end.
	        arrow.setClickable(false); fb.setClickable(false); vk.setClickable(false); anon.setClickable(false); sign_2.setClickable(false);

	        sign_1.setVisibility(View.VISIBLE);
	        sneak.setVisibility(View.VISIBLE);
	        
	        context=getApplicationContext();
	        
	      
		        prefs = this.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		        Prefeditor =prefs.edit();
		                        
		         // The flag is written false and read straight back, so empatika is false here,
		         // tracker is created and every !empatika branch runs.
		         Prefeditor.putBoolean("empatika", false);
		         Prefeditor.commit();	         
		         
		         empatika=prefs.getBoolean("empatika", false);
		         if(!empatika){tracker =GoogleAnalyticsTracker.getInstance();}	        
		         
		     	// These sessions begin here; onStop ends the Flurry session and onDestroy stops
		     	// the tracker.
		     	if(!empatika){
		         //запуск сессий Flurry и Google Analytics
			  		 FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
			    	 tracker.startNewSession("UA-00000000-0", this);
		         }
			     //трек первого запуска
			     if(prefs.getBoolean("FirstLauch",true)==true){
			    	 Prefeditor.putBoolean("FirstLauch", false);
			    	 Prefeditor.commit();
			    	 FlurryAgent.onEvent("FirstLaunch");
			    	 if(!empatika){tracker.trackEvent("Events", "FirstLaunch", "", 1);}
			     }
			     FlurryAgent.onPageView();
			     if(!empatika){tracker.trackPageView("/registration");}	        
			
				Display display = getWindowManager().getDefaultDisplay();  
				disp_width = display.getWidth();
				disp_height = display.getHeight();
				// The warning image spans the full width and a height of disp_height/1.7; on an
				// 800-pixel-high display that is (int)470.58 = 470.
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(disp_width,(int)(disp_height/1.7));		        
				warning.setLayoutParams(layoutParams);
				
		        //вставляем фон
		        Bitmap bmp=BitmapFactory.decodeResource(getResources(), R.drawable.anonim_warning_bg);
		        int bmp_height=bmp.getHeight();
		        // Keeps the bottom strip of the background, rows bmp_height-470 to the end and
		        // columns 0 to disp_width; createBitmap throws IllegalArgumentException when the
		        // bitmap is narrower than the display or shorter than the strip.
		        Bitmap resizedbitmap= Bitmap.createBitmap(bmp, 0,bmp_height-(int)(disp_height/1.7), disp_width, (int)(disp_height/1.7));		        
		        warning.setImageBitmap(resizedbitmap);

		        
		      // An intent typed "Registration" opens directly on the sign-in panel by replaying a
		      // sign_1 click; the null check keeps untyped intents out of equals.
		      if(getIntent().getType()!=null){if(getIntent().getType().equals("Registration")==true){this.onClick(sign_1);}}  
        }else{
        	//нет интернета
        	LinearLayout badconnection=(LinearLayout)findViewById(R.id.badconnection);
        	badconnection.setVisibility(View.VISIBLE);
        	Animation anim=AnimationUtils.loadAnimation(this,R.layout.badconnection_in);
        	badconnection.startAnimation(anim);
        	
        	
        }
}
   
    /**
     * Each button has its own if block rather than else-if. The view can come from a real tap or
     * from onCreate's replay of sign_1.
     */
    public void onClick(View v){
    	
    	// Goes from main to anon. The warning panel drops in, sneak slides right and sign_2 slides
    	// in from the left; 50 ms later sign_1 leaves to the right and anon slides in.
    	if(v==sneak){
    		
    		  screen="anon";
    		  warn_layout.setVisibility(View.VISIBLE);
    		  anon.setVisibility(View.VISIBLE);
    	      sign_2.setVisibility(View.VISIBLE);
    	      sneak.setClickable(false);
    	      sign_1.setClickable(false);
    	      anim_l=AnimationUtils.loadAnimation(this, R.anim.warning_down);
    	      anim_l.setAnimationListener(this);
    	      warn_layout.startAnimation(anim_l);
    	      sneak.startAnimation(AnimationUtils.loadAnimation(this,R.anim.button_c_to_r));
    	      sign_2.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_l_to_c));	  
    	      anim=AnimationUtils.loadAnimation(this, R.anim.button_l_to_c);
    	      anim.setAnimationListener(this);
    	      anim_2=AnimationUtils.loadAnimation(this,R.anim.button_c_to_r);   	      
    	      // Because anim and anim_2 are fields, the Runnable starts whichever instances are
    	      // stored when it runs 50 ms later, staggering the second pair of buttons behind the
    	      // first.
    	      timer=new Handler();
    		  timer.postDelayed(new Runnable(){ 	
        		public void run() {
        			sign_1.startAnimation(anim_2);
        			anon.startAnimation(anim);
        			}},50);     	      
    	}
    	
    	// Goes from main to signin. The arrow appears, sign_1 slides left and fb comes in; after
    	// 50 ms sneak leaves and vk arrives with the listened anim.
    	if(v==sign_1){
   		  
  		  screen="signin";
  		  arrow.setVisibility(View.VISIBLE);
  		  fb.setVisibility(View.VISIBLE);
  		  vk.setVisibility(View.VISIBLE);
  	      sneak.setClickable(false);
  	      sign_1.setClickable(false);
  	      anim_l=AnimationUtils.loadAnimation(this, R.anim.arrow_appear);
  	      anim_l.setAnimationListener(this);
  	      arrow.startAnimation(anim_l);
  	      sign_1.startAnimation(AnimationUtils.loadAnimation(this,R.anim.button_c_to_l));
  	      fb.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_r_to_c));	  
  	      anim=AnimationUtils.loadAnimation(this, R.anim.button_r_to_c);
  	      anim.setAnimationListener(this);
  	      anim_2=AnimationUtils.loadAnimation(this,R.anim.button_c_to_l);   	      
  	      timer=new Handler();
  		  timer.postDelayed(new Runnable(){ 	
      		public void run() {
      			sneak.startAnimation(anim_2);
      			vk.startAnimation(anim);
      			}},50);     	      
  	}    
    	
    	// Goes from anon to signin. The warning panel also slides up, and the delayed pair is anon
    	// leaving and fb arriving.
    	if(v==sign_2){
     		  
    		  screen="signin";
    		  arrow.setVisibility(View.VISIBLE);
    		  fb.setVisibility(View.VISIBLE);
    		  vk.setVisibility(View.VISIBLE);
    		  anon.setClickable(false);
    	      sign_2.setClickable(false);
    	      anim_l=AnimationUtils.loadAnimation(this, R.anim.arrow_appear);
    	      anim_l.setAnimationListener(this);
    	      arrow.startAnimation(anim_l);
    	      sign_2.startAnimation(AnimationUtils.loadAnimation(this,R.anim.button_c_to_l));
    	      warn_layout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.warning_up));
    	      vk.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_r_to_c));	  
    	      anim=AnimationUtils.loadAnimation(this, R.anim.button_r_to_c);
    	      anim.setAnimationListener(this);
    	      anim_2=AnimationUtils.loadAnimation(this,R.anim.button_c_to_l);   	      
    	      timer=new Handler();
    		  timer.postDelayed(new Runnable(){ 	
        		public void run() {
        			anon.startAnimation(anim_2);
        			fb.startAnimation(anim);
        			}},50);     	      
    	}  
    	
    	// Returns to main. Only sneak's animation has a listener, so onAnimationEnd runs once and
    	// then restores sign_1 and sneak.
    	if(v==arrow){
 		  
 		  screen="main";
 		  sign_1.setVisibility(View.VISIBLE);
 	      sneak.setVisibility(View.VISIBLE);
 	      fb.setClickable(false);
 	      vk.setClickable(false);
 	      arrow.setClickable(false);
 	      arrow.startAnimation(AnimationUtils.loadAnimation(this, R.anim.arrow_disappear));
 	      fb.startAnimation(AnimationUtils.loadAnimation(this,R.anim.button_c_to_r));
 	      vk.startAnimation(AnimationUtils.loadAnimation(this,R.anim.button_c_to_r));
 	      sign_1.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_l_to_c));	 
 	      anim=AnimationUtils.loadAnimation(this, R.anim.button_l_to_c);
 	      anim.setAnimationListener(this);
	      sneak.startAnimation(anim);
 	}
    		
    	// FbAuth.fb_login starts the login; its result comes back through onActivityResult.
    	if(v==fb){FbAuth.fb_login(prefs,LoginActivity.this);}    	
    	// VkAuth runs as its own activity; a completed login is picked up by onResume when this
    	// screen returns.
    	if(v==vk){Intent i=new Intent(LoginActivity.this, VkAuth.class);startActivity(i);}
    	// Guest entry sets "peak", which anon_check later reads, then leaves for the room screen.
    	if(v==anon){
    		Prefeditor.putBoolean("peak", true);
    		Prefeditor.commit();   
    		FlurryAgent.onEvent("guest");
    		if(!empatika){tracker.trackEvent("Events", "guest", "", 1);}
    		Intent intent = new Intent(LoginActivity.this, RoomDefinitionActivity.class);
    						LoginActivity.this.startActivity(intent);			
    						LoginActivity.this.finish();   		
    		
    		}
    } 
    	
    /**
     * In anon, the warning's end hides sneak and anon's end enables anon and sign_2. In signin,
     * the arrow's end hides the warning and both sign buttons, and the later vk or fb end enables
     * fb, vk and arrow. In main, sneak's end re-enables the main buttons.
     */
    public void onAnimationEnd(Animation animation) {
		if(screen=="anon"){
		if(animation==anim_l){
			sneak.setVisibility(View.GONE);			
		}else{
			anon.setClickable(true);
			sign_2.setClickable(true);
			sign_1.setVisibility(View.GONE);
		}}			
		
		if(screen=="signin"){
		if(animation==anim_l){
			warn_layout.setVisibility(View.GONE);
			sign_1.setVisibility(View.GONE);
			sign_2.setVisibility(View.GONE);
		}else{
			fb.setClickable(true);
			vk.setClickable(true);
			arrow.setClickable(true);
			anon.setVisibility(View.GONE);
			sneak.setVisibility(View.GONE);
		}}		
		
		if(screen=="main"){
			sign_1.setClickable(true);
			sneak.setClickable(true);
			arrow.setVisibility(View.GONE);
			fb.setVisibility(View.GONE);
    		vk.setVisibility(View.GONE);
			
		}

	}
    
    public void onAnimationRepeat(Animation animation) {

	}

	public void onAnimationStart(Animation animation) {
	}
	
    public static Context getContext() {
        return context;
    }
    
	 /**
	  * Only VkAuth is checked here. A "Registration" intent simply finishes, returning to its
	  * caller; every other intent goes on to RoomDefinitionActivity.
	  */
	 public void onResume(){
			super.onResume();
			if (prefs!=null) {
				if (VkAuth.vk_check(prefs)) {
					if(getIntent().getType()!=null){
						if(getIntent().getType().equals("Registration")==true){
							this.finish();
						}else{
							Intent intent = new Intent(LoginActivity.this, RoomDefinitionActivity.class);
							LoginActivity.this.startActivity(intent);			
							LoginActivity.this.finish();	
						}
					}else{
						
							Intent intent = new Intent(LoginActivity.this, RoomDefinitionActivity.class);
									LoginActivity.this.startActivity(intent);			
									LoginActivity.this.finish();	
					}					
			}
	      }
	       
		}	
	 
		/**
		 * Forwards every result, unfiltered, to FbAuth.Facebook.authorizeCallback so the login
		 * begun by fb_login can complete.
		 */
		public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
			super.onActivityResult(requestCode, resultCode, data);		
				FbAuth.Facebook.authorizeCallback(requestCode, resultCode, data);
	    }
	   
		/**
		 * Unlike onCreate's single |, the || here skips VkAuth.vk_check once FbAuth.fb_check
		 * returns true.
		 */
		public static boolean auth_check(SharedPreferences prefs) {
			return (FbAuth.fb_check(prefs))||(VkAuth.vk_check(prefs));
			
		}
		
		/**
		 * Stays false until the guest button commits "peak" as true.
		 */
		public static boolean anon_check(SharedPreferences prefs){
			return prefs.getBoolean("peak",false);  
		}

@Override
public void onStop()
{
       // Runs on every stop, although sessions are started only in onCreate.
       super.onStop();   
       //уведомление о завершении сессии Flurry
       FlurryAgent.onEndSession(this);      	
   
}

    protected void onDestroy() {
        super.onDestroy();
        // tracker is still null after the early login return or the offline branch, hence the null
        // guard.
        if(!empatika){
        //остановка сессии
        if(tracker!=null){tracker.stopSession();}
        }
    }}
