/*
 * Shows the stored login data from "Prefs". A tap on b1 puts the "authorized" value in tv1. When
 * that value is "fb" the facebook_ keys fill the other fields, and any other value, including
 * null, shows the vkontakte_ keys. The stored image path is decoded into iv1.
 */
package com.lanvenix.auth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvenix.R;

public class test extends Activity implements View.OnClickListener{
	private static Button b1;
	private static ImageView iv1;
	private static TextView tv1,tv2,tv3,tv4,tv5,tv6;
	private static SharedPreferences prefs;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test);
        
        b1=(Button)findViewById(R.id.b1);
        iv1=(ImageView)findViewById(R.id.iv1);
        tv1=(TextView)findViewById(R.id.tv1);
        tv2=(TextView)findViewById(R.id.tv2);
        tv3=(TextView)findViewById(R.id.tv3);
        tv4=(TextView)findViewById(R.id.tv4);
        tv5=(TextView)findViewById(R.id.tv5);
        tv6=(TextView)findViewById(R.id.tv6);
        
        b1.setOnClickListener(this);
        
        // Values are read on each click, so every tap shows what is stored at that moment.
        prefs = this.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
    }

	
	public void onClick(View v) {
		if(v==b1){
			tv1.setText(prefs.getString("authorized",null));
			// Calling equals on the literal keeps a missing "authorized" value from throwing; it
			// falls to the else branch.
			if("fb".equals(prefs.getString("authorized",null))){
			tv2.setText(prefs.getString("facebook_token", "none"));
			// An absent expiry shows as "0" through the default.
			tv3.setText(Long.toString(prefs.getLong("facebook_expires",0)));
			tv4.setText(prefs.getString("facebook_username", "none"));
			tv5.setText(prefs.getString("facebook_img", "none"));
			tv6.setText(prefs.getString("facebook_nick", "none"));
	        
	        // When the key is missing the path is "none"; decodeFile then returns null and iv1 is
	        // cleared.
	        Bitmap bMap = BitmapFactory.decodeFile(prefs.getString("facebook_img", "none"));
	        iv1.setImageBitmap(bMap);	       		
		}else{
			tv2.setText(prefs.getString("vkontakte_token", "none"));
			tv3.setText(Long.toString(prefs.getLong("vkontakte_expires",0)));
			tv4.setText(prefs.getString("vkontakte_username", "none"));
			tv5.setText(prefs.getString("vkontakte_img", "none"));
			tv6.setText(prefs.getString("vkontakte_nick", "none"));
	        
	        Bitmap bMap = BitmapFactory.decodeFile(prefs.getString("vkontakte_img", "none"));
	        iv1.setImageBitmap(bMap);
		}}
	}}
