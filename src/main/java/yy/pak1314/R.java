package yy.pak1314;

public final class R {
    private R (){}
    public static final class anim {
        public static int music_enter=2130772012;
        public static int music_exit=2130772013;
        private anim (){}}
    public static final class drawable {
        public static int avatar_splash=2131165303;
        public static int bg_subpage=2131165306;
        public static int ic_capsule_back=2131165327;
        public static int ic_music_chevron_down=2131165338;
        public static int ic_music_close=2131165339;
        public static int ic_music_comment=2131165340;
        public static int ic_music_equalizer=2131165341;
        public static int ic_music_heart=2131165342;
        public static int ic_music_list=2131165343;
        public static int ic_music_mine=2131165344;
        public static int ic_music_next=2131165345;
        public static int ic_music_next_ios=2131165346;
        public static int ic_music_note=2131165347;
        public static int ic_music_pause=2131165348;
        public static int ic_music_pause_ios=2131165349;
        public static int ic_music_play=2131165350;
        public static int ic_music_play_ios=2131165351;
        public static int ic_music_prev=2131165352;
        public static int ic_music_prev_ios=2131165353;
        public static int ic_music_repeat=2131165354;
        public static int ic_music_repeat_one=2131165355;
        public static int ic_music_search=2131165356;
        public static int ic_music_share=2131165357;
        public static int ic_music_star=2131165358;
        public static int ic_music_star_ios=2131165359;
        public static int notify_btn_bg=2131165433;
        public static int notify_card_bg=2131165434;
        public static int notify_play_bg=2131165436;
        private drawable (){}}
    public static final class id {
        public static int 通知上一首=2131231173;
        public static int 通知下一首=2131231174;
        public static int 通知封面=2131231175;
        public static int 通知播放=2131231176;
        public static int 通知来源=2131231177;
        public static int 通知歌名=2131231178;
        public static int 通知歌手=2131231179;
        private id (){}}
    public static final class layout {
        public static int notify_ios=2131427431;
        private layout (){}}
    public static final class mipmap {
        public static int ic_launcher=2131558400;
        public static int ic_launcher_round=2131558401;
        private mipmap (){}}
    public static final class raw {
        public static int amls=2131689472;
        public static int hjm=2131689473;
        public static int mb=2131689474;
        private raw (){}}
    public static final class string {
        public static int accessibility_service_desc=2131755035;
        public static int accessibility_service_summary=2131755036;
        private string (){}}
    public static final class style {
        public static int Theme_Crash=2131821089;
        public static int Theme_Home=2131821096;
        public static int Theme_Music=2131821174;
        public static int Theme_Splash=2131821175;
        private style (){}}
    public static final class xml {
        public static int accessibility_service_config=2131951616;
        private xml (){}}
}
