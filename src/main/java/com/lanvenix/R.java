package com.lanvenix;

public final class R {
    public static final class anim {
        public static final int arrow_appear=0x7f040000;
        public static final int arrow_disappear=0x7f040001;
        public static final int button_c_to_l=0x7f040002;
        public static final int button_c_to_r=0x7f040003;
        public static final int button_l_to_c=0x7f040004;
        public static final int button_r_to_c=0x7f040005;
        public static final int picture_in_from_left=0x7f040006;
        public static final int picture_in_from_right=0x7f040007;
        public static final int picture_out_to_left=0x7f040008;
        public static final int pucture_out_to_right=0x7f040009;
        public static final int push_left_in=0x7f04000a;
        public static final int push_left_out=0x7f04000b;
        public static final int push_right_in=0x7f04000c;
        public static final int push_right_out=0x7f04000d;
        public static final int slide_in=0x7f04000e;
        public static final int slide_out=0x7f04000f;
        public static final int warning_down=0x7f040010;
        public static final int warning_up=0x7f040011;
    }
    public static final class attr {
        public static final int direction=0x7f010000;
        public static final int handle=0x7f010001;
        public static final int content=0x7f010002;
        public static final int bottomOffset=0x7f010003;
        public static final int topOffset=0x7f010004;
        public static final int allowSingleTap=0x7f010005;
        public static final int animateOnClick=0x7f010006;
    }
    public static final class color {
        public static final int blue=0x7f070000;
        public static final int green=0x7f070001;
        public static final int red=0x7f070003;
        public static final int yellow=0x7f070002;
    }
    public static final class drawable {
        public static final int actbar_bg=0x7f020000;
        public static final int add=0x7f020001;
        public static final int add_chat=0x7f020002;
        public static final int add_room=0x7f020003;
        public static final int anonim_warning_bg=0x7f020004;
        public static final int anonimwarningmessage=0x7f020005;
        public static final int backarrow=0x7f020006;
        public static final int backtochat_button=0x7f020007;
        public static final int blue_speech_bubble_48=0x7f020008;
        public static final int but1_off=0x7f020009;
        public static final int but1_on=0x7f02000a;
        public static final int but2_off=0x7f02000b;
        public static final int but2_on=0x7f02000c;
        public static final int but3_off=0x7f02000d;
        public static final int but3_on=0x7f02000e;
        public static final int button_facebook=0x7f02000f;
        public static final int button_guest=0x7f020010;
        public static final int button_ok=0x7f020011;
        public static final int button_signin=0x7f020012;
        public static final int button_signinwarning=0x7f020013;
        public static final int button_vkontakte=0x7f020014;
        public static final int chatnotification=0x7f020015;
        public static final int devider=0x7f020016;
        public static final int distance=0x7f020017;
        public static final int dolphin=0x7f020018;
        public static final int exit_button=0x7f020019;
        public static final int facebook_icon=0x7f02001a;
        public static final int favarite_on=0x7f02001b;
        public static final int favorite=0x7f02001c;
        public static final int favorited_star=0x7f02001d;
        public static final int help=0x7f02001e;
        public static final int ic_pulltorefresh_arrow=0x7f02001f;
        public static final int icon=0x7f020020;
        public static final int inet_problem=0x7f020021;
        public static final int logo=0x7f020022;
        public static final int navbar_bg_withlogo=0x7f020023;
        public static final int nearby=0x7f020024;
        public static final int nearby_on=0x7f020025;
        public static final int opened=0x7f020026;
        public static final int opened_on=0x7f020027;
        public static final int out=0x7f020028;
        public static final int people=0x7f020029;
        public static final int pinboard=0x7f02002a;
        public static final int popular=0x7f02002b;
        public static final int popular_on=0x7f02002c;
        public static final int pull_to_refresh_header_background=0x7f02002d;
        public static final int roomlist_bg=0x7f02002e;
        public static final int send_button=0x7f02002f;
        public static final int signin_bg=0x7f020030;
        public static final int slot_bg=0x7f020031;
        public static final int star_off=0x7f020032;
        public static final int star_on=0x7f020033;
        public static final int toolbar_bg=0x7f020034;
        public static final int uho_with_shadow=0x7f020035;
        public static final int updates=0x7f020036;
        public static final int userbar_mainbg=0x7f020037;
        public static final int usergreen=0x7f020038;
        public static final int users=0x7f020039;
        public static final int userslot=0x7f02003a;
        public static final int usersonline=0x7f02003b;
        public static final int vertical_shadow=0x7f02003c;
        public static final int warn_ico=0x7f02003d;
    }
    public static final class id {
        public static final int UserPhoto=0x7f050057;
        public static final int addLayout=0x7f050007;
        public static final int addNew=0x7f05005c;
        public static final int addNewRoom=0x7f050061;
        public static final int b1=0x7f050055;
        public static final int badconnection=0x7f05002b;
        public static final int bar=0x7f050049;
        public static final int bottomToTop=0x7f050001;
        public static final int button_anon=0x7f050020;
        public static final int button_arrow=0x7f050025;
        public static final int button_facebook=0x7f05001f;
        public static final int button_sign_in=0x7f050021;
        public static final int button_sign_in_2=0x7f050023;
        public static final int button_sneak=0x7f050024;
        public static final int button_vkontakte=0x7f050022;
        public static final int chat_star=0x7f05001a;
        public static final int chatbar=0x7f050006;
        public static final int content=0x7f05000c;
        public static final int details=0x7f05002d;
        public static final int dist=0x7f050034;
        public static final int distance=0x7f050016;
        public static final int distanceLabel=0x7f050035;
        public static final int divider=0x7f050019;
        public static final int divider2=0x7f050018;
        public static final int favourite=0x7f050047;
        public static final int frameLayout1=0x7f05001d;
        public static final int frameLayout2=0x7f05001e;
        public static final int frameLayout3=0x7f050027;
        public static final int hScroll=0x7f05003c;
        public static final int handle=0x7f05000b;
        public static final int iSwitcher=0x7f050038;
        public static final int imageView1=0x7f050015;
        public static final int imageView2=0x7f050012;
        public static final int initTime=0x7f05004d;
        public static final int initUser=0x7f05004c;
        public static final int initmessage=0x7f05004b;
        public static final int iv1=0x7f050054;
        public static final int layoutOnline=0x7f050014;
        public static final int layoutPhotos=0x7f05003d;
        public static final int layoutStars=0x7f050011;
        public static final int layout_main=0x7f05002c;
        public static final int left=0x7f05005a;
        public static final int leftToRight=0x7f050002;
        public static final int linearLayout1=0x7f05000d;
        public static final int list=0x7f050005;
        public static final int listLayout=0x7f050004;
        public static final int message=0x7f05002e;
        public static final int nearby=0x7f050046;
        public static final int newMess=0x7f050008;
        public static final int nick=0x7f050030;
        public static final int online=0x7f050044;
        public static final int opened=0x7f050048;
        public static final int out=0x7f050062;
        public static final int people=0x7f05005d;
        public static final int photo=0x7f05002f;
        public static final int popular=0x7f050045;
        public static final int privateReply=0x7f05005e;
        public static final int profile=0x7f050060;
        public static final int publicReply=0x7f05005f;
        public static final int pull_to_refresh_header=0x7f05003f;
        public static final int pull_to_refresh_image=0x7f050041;
        public static final int pull_to_refresh_progress=0x7f050040;
        public static final int pull_to_refresh_text=0x7f050042;
        public static final int pull_to_refresh_updated_at=0x7f050043;
        public static final int relativeLayout1=0x7f05001c;
        public static final int relativeLayout2=0x7f050029;
        public static final int right=0x7f05005b;
        public static final int rightToLeft=0x7f050000;
        public static final int room=0x7f050036;
        public static final int roomName=0x7f05000e;
        public static final int room_back=0x7f05004a;
        public static final int room_updates=0x7f050037;
        public static final int rooms=0x7f050033;
        public static final int send=0x7f050009;
        public static final int sendMessage=0x7f05003e;
        public static final int slider=0x7f05000a;
        public static final int stars=0x7f050013;
        public static final int text=0x7f050031;
        public static final int textView1=0x7f05002a;
        public static final int time=0x7f050032;
        public static final int topToBottom=0x7f050003;
        public static final int tv1=0x7f05004e;
        public static final int tv2=0x7f05004f;
        public static final int tv3=0x7f050050;
        public static final int tv4=0x7f050051;
        public static final int tv5=0x7f050052;
        public static final int tv6=0x7f050053;
        public static final int updates=0x7f05001b;
        public static final int updates_png=0x7f050017;
        public static final int userInfo=0x7f05003b;
        public static final int userList=0x7f050010;
        public static final int userName=0x7f05003a;
        public static final int userNick=0x7f050058;
        public static final int userOnline=0x7f05000f;
        public static final int userPic=0x7f050039;
        public static final int userSlot=0x7f050056;
        public static final int vk_web_view=0x7f050059;
        public static final int warn_layout=0x7f050026;
        public static final int warning=0x7f050028;
    }
    public static final class layout {
        public static final int badconnection_in=0x7f030000;
        public static final int badconnection_out=0x7f030001;
        public static final int chat=0x7f030002;
        public static final int chat_titlebar=0x7f030003;
        public static final int login=0x7f030004;
        public static final int main=0x7f030005;
        public static final int messagerow=0x7f030006;
        public static final int openedroomrow=0x7f030007;
        public static final int picture=0x7f030008;
        public static final int profile=0x7f030009;
        public static final int profile_titlebar=0x7f03000a;
        public static final int pull_to_refresh_header=0x7f03000b;
        public static final int roomrow=0x7f03000c;
        public static final int rooms=0x7f03000d;
        public static final int rooms_titlebar=0x7f03000e;
        public static final int systemrow=0x7f03000f;
        public static final int test=0x7f030010;
        public static final int titlebar=0x7f030011;
        public static final int userrow=0x7f030012;
        public static final int vkauth=0x7f030013;
    }
    public static final class menu {
        public static final int armenu=0x7f090000;
        public static final int chatmenu=0x7f090001;
        public static final int contextmenu=0x7f090002;
        public static final int roommenu=0x7f090003;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int birthdate=0x7f060002;
        public static final int city=0x7f060001;
        public static final int education=0x7f060006;
        public static final int faculty=0x7f060005;
        public static final int loading=0x7f060007;
        public static final int pull_to_refresh_pull_label=0x7f060009;
        public static final int pull_to_refresh_refreshing_label=0x7f06000b;
        public static final int pull_to_refresh_release_label=0x7f06000a;
        public static final int pull_to_refresh_tap_label=0x7f06000c;
        public static final int school=0x7f060003;
        public static final int university=0x7f060004;
        public static final int warn_message=0x7f060008;
    }
    public static final class style {
        public static final int TitleBackground=0x7f080000;
        public static final int TitleTheme=0x7f080001;
    }
    public static final class styleable {
        /** Attributes that can be used with a MultiDirectionSlidingDrawer.
         */
        public static final int[] MultiDirectionSlidingDrawer = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005, 0x7f010006
        };
        public static final int MultiDirectionSlidingDrawer_direction = 0;
        public static final int MultiDirectionSlidingDrawer_handle = 1;
        public static final int MultiDirectionSlidingDrawer_content = 2;
        public static final int MultiDirectionSlidingDrawer_bottomOffset = 3;
        public static final int MultiDirectionSlidingDrawer_topOffset = 4;
        public static final int MultiDirectionSlidingDrawer_allowSingleTap = 5;
        public static final int MultiDirectionSlidingDrawer_animateOnClick = 6;
    }
}
