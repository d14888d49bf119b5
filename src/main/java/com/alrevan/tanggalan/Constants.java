/*
 * Provides the fixed values the app reads by name: a UTC+7 zone id, Indonesian month and weekday
 * names, Javanese market-day and Hijri month names, notification channel names and ids, widget
 * preference keys, a default location, a dhuha time offset, remote data file names and a built-in
 * photo list. The only shared state is the array contents. Each dataFoto entry is one record of
 * ten pipe-separated fields: two ids, a yyyyMMdd date, two short codes, a theme, a title, a
 * credit, a "latitude,longitude" pair and a tag list.
 */
package com.alrevan.tanggalan;

/**
 * The arrays are final only as references, so writing an element, say BULAN[0], changes it for
 * every reader. A dataFoto record must be split with split("\\|"), because String.split takes a
 * regex and a bare "|" splits between every character. The first record then gives ten fields,
 * with [2] = "20201108" and [8] = "-7.630837917327881,111.12538146972656", which splits again on
 * ','. Tags are separated by ", ", so each tag needs trimming. Records run from id 173 down to 101
 * by one, not strictly by date, and the second id can differ, as in "169|119".
 */
public class Constants {
    /**
     * As a fixed-offset zone it has no daylight-saving shifts, so TimeZone.getTimeZone(timezone)
     * gives the same offset all year.
     */
    public static final String timezone = "Etc/GMT-7"; // UTC+7: the Etc zones count the other way
    //notifikasi
    public static final String NOTIFICATION_TITLE_HP ="Notifikasi widget Hape";
    /**
     * Titles and brief texts are only shown to the user, so editing them changes wording and
     * nothing else.
     */
    public static final String NOTIFICATION_BRIEF ="Berlaku jika widget hape dipasang";
    /**
     * Unlike a title, a channel id identifies the channel to Android: if it is passed to
     * NotificationChannel, a changed string registers as a new channel, and settings the user made
     * on the old one do not carry over.
     */
    public static final String NOTIFICATION_CHANNEL_HP = "widget_hape_id_01";
    /**
     * Holds the same string as NOTIFICATION_CHANNEL_HP, so code using either name refers to the
     * same channel id.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "widget_hape_id_01";
    public static final String NOTIFICATION_TITLE_TABLET ="Notifikasi widget Tablet";
    /**
     * The tablet widget gets its own id, separate from the phone one, so the two can be configured
     * apart.
     */
    public static final String NOTIFICATION_CHANNEL_TABLET = "widget_tablet_id_01";
    /**
     * An int id; posting again under the same id updates the existing notification instead of
     * adding a second one.
     */
    public static final int NOTIF_TIME_ID = 5171;
    /**
     * One minute in ms as an int; multiplying it by a minute count stays within int range only up
     * to 35,791 minutes (Integer.MAX_VALUE / 60000), about 24 days.
     */
    public static final int SEMENIT = 60000; //ms
    /**
     * MILIS_POST_TERBIT spells out the same 29 minutes as 29*60*1000 = 1,740,000 ms, equal to
     * MENIT_DUHA_TERBIT * SEMENIT. The product is computed in int and then widened to long, which
     * fits at this size. Changing one value without the other puts the two out of step.
     */
    public static final int MENIT_DUHA_TERBIT = 29; //menit
    /**
     * Indexed from 0, so month m (1–12) reads BULAN[m - 1], e.g. 8 gives Agustus. The 0-based
     * Calendar.MONTH value can index it directly.
     */
    public static final String[] BULAN={"Januari","Februari","Maret","April","Mei","Juni","Juli",
            "Agustus","September","Oktober","November","Desember"};
    /**
     * Starts on Monday: Senin is index 0 and Minggu index 6. Calendar.DAY_OF_WEEK runs Sunday = 1
     * to Saturday = 7, so it cannot index this array directly. (d + 5) % 7 maps it, e.g. Friday 6
     * gives 11 % 7 = 4, Jumat, and Sunday 1 gives 6, Minggu.
     */
    public static final String[] HARI={"Senin","Selasa","Rabu","Kamis","Jumat","Sabtu","Minggu"};
    /**
     * Valid indices are 0–4. A day count taken with Math.floorMod(n, 5) stays in range even for
     * negative n, where n % 5 would give a negative index.
     */
    public static final String[] PASARAN = {"Legi","Pahing","Pon","Wage","Kliwon"};
    /**
     * Index 0 is Muharram and 11 is Zulhijah, so a 1-based Hijri month m reads HIJRIAH[m - 1],
     * e.g. 9 gives Ramadhan.
     */
    public static final String[] HIJRIAH = {"Muharram","Safar","Rabiulawal","Rabiulakhir","Jumadilawal",
            "Jumadilakhir","Rajab","Sya'ban","Ramadhan","Syawal","Zulqa'idah","Zulhijah"};
    //store preference key
    public static final String ACTIVE_WIDGET_HP="Widget_hape_active";
    /**
     * The key string is what is stored, so renaming its value would leave flags saved under the
     * old key unread.
     */
    public static final String ACTIVE_WIDGET_Tablet="Widget_tablet_active";

    /**
     * The double literal is narrowed to float, which keeps about seven significant digits, so the
     * stored value is close to but not exactly -6.169866. South latitudes are negative.
     */
    public static final float defLatitude  = (float)-6.169866; //Masjid Istiqlal;
    /**
     * East longitudes are positive. Together with defLatitude and defNamaLokasi it should describe
     * one place, so change all three together.
     */
    public static final float defLongitude = (float)106.830956;
    public final static String defNamaLokasi = "Masjid Istiqlal, DKI Jakarta Raya, ID";

    //time date sunset sunrise
    public static final long MILIS_POST_TERBIT = 29*60*1000; //29 menit setelah terbit matahari untuk masuk waktu sah shalat dhuha
    //dta
    public static final String DATAFOLDER = "https://data.example/dta/";
    /**
     * DATAFOLDER ends with '/', so plain concatenation such as DATAFOLDER + FILEINFO gives a full
     * address without adding a separator.
     */
    public static final String FILEINFO = "info.txt";
    /**
     * Like FILEINFO, a bare name with no slash, so the same concatenation with DATAFOLDER applies.
     */
    public static final String DATAFOTOBARU = "latest_datafoto.dat";

    //Notifikasi tentang adanya update konten di server
    public static final String NOTIFICATION_TITLE_INFO ="Notifikasi Info";
    public static final String NOTIFICATION_BRIEF_INFO ="Apdetan informasi";
    /**
     * A channel of its own, apart from both widget channels, so Android lets the user mute
     * content-update notices without muting widget ones.
     */
    public static final String NOTIFICATION_CHANNEL_INFO = "notif_info_id_01";
    /**
     * 6000 differs from NOTIF_TIME_ID (5171). If the two shared a value, posting one notification
     * would replace the other.
     */
    public static final int NOTIF_INFO_ID = 6000;

    // data foto bawaan, field dipisah '|'
    public final static String [] dataFoto = {
            "173|172|20201108|JP|L|Mengalir|Air Terjun Jumog|Bima Pratama|-7.630837917327881,111.12538146972656|Air, Alami, Landscape, Halus, Lembut",
            "172|171|20200712|JP|L|Urban|Antre Beli Kentang Goreng|Bima Pratama|52.37574768066406,4.896251201629639|People, Street, Antri",
            "171|170|20200531|JP|L|Piaraan|Tunggu Di Luar|Bima Pratama|47.377620697021484,8.540227890014648|Google, Anjing, Peliharaan, Satwa, Binatang",
            "170|169|20200419|JG|L|Deret|Payung-Payung Pantai|Bima Pratama|-8.154354095458984,110.62026977539062|Air, Beach, Catchy Colors",
            "169|119|20200405|JB|L|Transportasi Umum|Transportasi Andalan|Bima Pratama|-7.93084192276001,113.11719512939453|Pedesaan, Rural",
            "168|168|20191029|HK|L|Cepat|Kebut-Kebutan di Sungai|Lensaria|-28.02688980102539,153.42982482910156|Air, Zoom, Water Vehicle, Boat, Perahu Motor",
            "167|167|20191020|JB|L|Tua|Mont Saint-Michel|Bima Pratama|48.62781524658203,-1.5072908401489258|Heritage, History, Sejarah, Iconic",
            "166|166|20191022|HK|L|Sendiri|Tak ada Dahan dan Ranting Antena Pun Jadi|Lensaria|-7.80657434463501,110.36524200439453|Burung, Bird, Zoom",
            "165|165|20191015|HK|P|Bangga|Ekspresi Sang Mayoret|Lensaria|-6.274013519287109,106.88497161865234|Taruna, TNI, Tentara, Drumband",
            "164|164|20191008|HK|L|Kenangan/Kisah|Kenang-Kenangan Pernah Menyumbang|Lensaria|50.08575439453125,14.423673629760742|Baik Hati, Anak-Anak, Street, Dermawan",
            "163|163|20190903|HK|P|Berbicara/Kata-Kata/Tulisan|Berbicara dan Mendengarkan|Lensaria|47.50183868408203,19.03500747680664|Human Interest, Street, Satwa, Burung, Bird",
            "162|162|20190827|HK|L|Penampilan|Penampilan Cerminan Kepribadian|Lensaria|-6.482252597808838,106.6554946899414|Indonesia, Merdeka, ABG, Cewek",
            "161|161|20190806|HK|L|Bercerita|Mati Lampu|Lensaria|-6.1917924880981445,106.79331970214844|True Story, Kenyataan, Fakta",
            "160|160|20190618|HK|P|Potret Wajah|Semoga Berkah Bagi Kita|Lensaria|-6.248503684997559,106.82676696777344|Headshot, Model, Lebaran, Idul Fitri, Hijab, Religious, Ramadhan",
            "159|159|20190528|SK|L|Informatif|Kartu Pos Dari Pengamen|Lensaria|50.087127685546875,14.421242713928223|People, Human Iterest, Urban, Street, Musician, Musikus",
            "158|158|20190528|KK|L|Informatif|Belajar Baca Tulis Aksara Mesir Kuno|Lensaria|47.515750885009766,19.076190948486328|Google, Study, Literasi, Membaca, Menulis",
            "157|157|20190528|HK|L|Informatif|Dilarang Berenang|Lensaria|-7.692034721374512,108.64574432373047|Air, Beach, Pantai, Human Interest, People",
            "156|156|20190521|HK|L|Merekam|Dua Sejoli|Lensaria|50.08757019042969,14.42180347442627|Fotografer, Photographer, Street, Urban, Human Interest, Couple",
            "155|155|20190514|HK|L|Sejarah/Masa Lalu/Kilas Balik|Aula Masa Lalu|Lensaria|47.516204833984375,19.076433181762695|History, Sepuluh, Glamour, Boudoir",
            "154|154|20190430|HK|L|Simpan|Jembatan Penyimpanan Gembok Cinta|Lensaria|47.80182647705078,13.04222297668457|Air, Love, Street, Memory",
            "153|153|20190416|HK|L|Siap|Sedang Dandan|Lensaria|-6.122031211853027,106.75635528564453|Model, Make Up, Wadrobe",
            "152|152|20190402|HK|L|Memilih/Antre/Rame-Rame|Kreasi Ramai-Ramai|Lensaria|-6.191142005401611,106.76731972167969|Google, Hasil Karya, Anak-Anak, Kanak-Kanak, Kebersamaan, Antri",
            "151|151|20190312|HK|L|Canggih/Hebat/Mendahului Zaman|Aurora|Lensaria|-37.81864547729492,144.947021484375|Google, Artwork",
            "150|150|20190129|HK|L|Uang|Saweran|Lensaria|-6.189855575561523,106.87417602539062|Google, Money, Rejeki, Mencari Nafkah, On Duty, Koes Plus",
            "149|149|20190122|HK|L|Gunung|Foodscape|Lensaria|-7.799842357635498,110.353271484375|Makanan, Kuliner, Food",
            "148|148|20190115|HK|L|Catatan/Mencatat/Tulisan|Penunjuk Arah|Lensaria|-33.868812561035156,151.20191955566406|Informatif, Miksang, Contemplative, Good Eye",
            "147|147|20181218|HK|L|Cahaya|Glow In The Dark|Lensaria|-6.248538017272949,106.82666778564453|Model, Gelap",
            "146|146|20181211|HK|L|Lengkap|Colorful Family|Lensaria|1.300394892692566,103.84539794921875|Keluarga, Keragaman, Warna-Warni, Catchy Colors",
            "145|145|20181030|KK|L|Wawancara/Tanya/Bicara|Siapa Yang Telah Membuatmu Hingga Begini Jadinya?|Lensaria|-7.0372114181518555,110.34761810302734|Trio, Tiga, Monyet, Kera, Satwa, Monkeys",
            "144|144|20181030|HK|L|Wawancara/Tanya/Bicara|Bertanya Ke Warga Senior|Lensaria|1.2956804037094116,103.85028839111328|Urban, Street, People",
            "143|143|20181016|HK|C|Sulit|Long Exposure Photography|Lensaria|-6.13522481918335,106.81228637695312|Conseptual, Long Exposure, Balet, Dance",
            "142|142|20181002|HK|L|Dunia|Memotret Dengan Hape|Lensaria|-6.191141605377197,106.76731872558594|Google, Technology, Artwork",
            "141|141|20180731|HK|L|Indonesia|Keindahan Alam Jumog|Lensaria|-7.630837917327881,111.12538146972656|Air, Alami, Landscape, Halus, Lembut",
            "140|140|20180612|HK|L|Perjalanan|Jalan-Jalannya Naik Balon Udara|Lensaria|-28.026874542236328,153.4298095703125|Vacation, Wisata, Travel",
            "139|139|20180605|HK|L|Kenangan/Dokumentasi|Seksi Dokumentasi|Lensaria|-6.1184234619140625,106.85588836669922|Fotografer, Photographer, Candid, On Duty",
            "138|138|20180522|HK|L|Bagus/Rapi/Indah|Balance|Lensaria|-6.666452407836914,106.8329086303711|Arsitektur",
            "137|137|20180508|HK|L|Tertutup|Mulut Buaya|Lensaria|-33.86941146850586,151.2017059326172|Satwa, Underwater, Bawah Air",
            "136|136|20180417|HK|L|Memilih/Pilihan|Silahkan Memilih Sendiri|Lensaria|-6.168055534362793,106.80833435058594|Blackberry, BB, Kuliner, Delicious, Food, Yummy, Enak, Nikmat, Makanan",
            "135|135|20180403|HK|L|Teratur/Rapi|Pendopo Bergebyok|Lensaria|-6.666231155395508,106.83338928222656|Arsitektur, Building",
            "134|134|20180306|HK|L|Air/Basah/Segar|Ubur-Ubur|Lensaria|1.257502794265747,103.81854248046875|Google, Air, Aquarium, Akuarium",
            "133|133|20180227|HK|L|Wajar|Disela-Sela Tugas|Lensaria|-6.175418853759766,106.82633209228516|Human Interest, People",
            "132|132|20180130|HK|L|Panggung/Pertunjukan|Crane Dance Show|Lensaria|1.2581411600112915,103.821533203125|Night, Air, Gelap, Lampu, Derek, Burung, Bird",
            "131|131|20180123|HK|L|Gerak|Berselancar|Lensaria|-7.737711429595947,108.49760437011719|Sport, Action, Air, Beach, Pantai",
            "130|130|20180102|HK|L|Tinggi|Mahameru Dari B29|Lensaria|-7.961425304412842,113.0103988647461|Puncak Gunung, MDPL",
            "129|129|20171226|HK|L|Telepon|OTW|Lensaria|-6.694208145141602,106.96429443359375|Google, On The Way, People",
            "128|128|20171219|HK|L|Berbeda/Distorsi/Berubah|Becak Lewat Depan Gereja|Lensaria|-6.968442440032959,110.42749786376953|Urban, Human Interest, Street",
            "127|127|20171107|HK|L|Unik|Koboi Matrix|Lensaria|1.2862738370895386,103.85926818847656|Technology, Technology",
            "126|126|20171024|HK|L|Lengkap|Jangan Ngaku-Ngaku Hidupmu Lengkap|Lensaria|-7.806288242340088,110.36287689208984|Yogyakarta, Jogja, Keliling Dunia, Plesetan",
            "125|125|20171003|HK|L|Jelas|Ikan Polkadot|Lensaria|-6.175486087799072,106.78984069824219|Google, Air, Aquarium, Akuarium",
            "124|124|20170919|HK|L|Kaku|Dermaga Peti Kemas|Lensaria|1.425695538520813,103.63076782226562|Lego, Legoland, Malaysia",
            "123|123|20170822|HK|L|Jauh/Panjang|Journey To Infinity|Lensaria|-6.176028728485107,106.82254791259766|Museum, Artwork, Seni Patung, Seni Rupa",
            "122|122|20170815|HK|L|Sama/Mirip/Kembar|Kawanan Ikan|Lensaria|-6.175780773162842,106.79000091552734|Google, Air, Akuarium, Aquarium, Gerombolan, Indoor",
            "121|121|20170808|HK|L|Tertawa|Murah Tawa|Lensaria|-6.180419921875,106.8292236328125|FX550, Presiden, Jokowi, Joko Widodo, Bahagia, Rendah Hati",
            "120|120|20170425|HK|L|Sopan/Halus/Formal|Busana Formal|Bima Pratama|-7.806222915649414,110.36026000976562|Jawa, Yogyakarta, Kraton, Sultan Palace, Abdi Dalem",
            "119|119|20170110|HK|L|Masa Lalu|X-Generation|Bima Pratama|-7.93084192276001,113.11719512939453|Generasi, Kesikso Roso, Andalan, Transportasi",
            "118|118|20170103|HK|L|Olahraga|Jumping|Bima Pratama|-6.119053840637207,106.85919952392578|Ekstrim, Extreme, Sepeda, Bike, Biker, Bicycle",
            "117|117|20161115|HK|L|Kuat/Perkasa|Menarik Gerobak Sampah|Bima Pratama|-6.19171142578125,106.79335021972656|Human Interest, Urban, Street, Mencari nafkah, Bekerja",
            "116|116|20161011|HK|L|Ekspresi dan Gestur|Bangga|Bima Pratama|-6.119368553161621,106.85897827148438|Emosi, Happy, Friendship, Kemenangan, Kekompakan",
            "115|115|20160906|HK|L|Merah Putih|Padu Padan|Bima Pratama|-6.191787242889404,106.79330444335938|Indonesia, Merdeka, Aesthetic, Still Life",
            "114|114|20160809|HK|P|Aman|Membersihkan Jendela|Bima Pratama|-6.188161373138428,106.8729019165039|On Duty, Zoom, Bekerja, Mencari nafkah",
            "113|113|20160802|HK|L|Bagus|Borobudur Di Ladang|Bima Pratama|-7.612035274505615,110.20814514160156|Magelang, Culture, History, Iconic, Heritage",
            "112|112|20160621|HK|P|Bagian Yang Menguatkan Sebuah Foto|Halo|Bima Pratama|-6.568721771240234,106.84574890136719|Rina Lestari, Telekomunikasi, Communication, Technology",
            "111|111|20160607|HK|L|Backlight/Blur/Terbalik/Pantulan|I'm Possible|Bima Pratama|-6.188161373138428,106.8729019165039|Reflection, Still Life, Creative",
            "110|110|20160412|HK|L|Lingkaran/Garis/Segitiga|Monas In Frame|Bima Pratama|-6.176419258117676,106.82225799560547|Contemplative, Good Eye, Miksang",
            "109|109|20160315|HK|L|Foto Dengan Filter|Alami|Bima Pratama|-6.740757942199707,107.00702667236328|Natural, Air",
            "108|108|20160209|HK|P|Besar|Teleskop Besar|Bima Pratama|-6.824535369873047,107.61588287353516|Technology, Astronomi",
            "107|107|20151006|HK|L|Lama|Klangenan Tanpa Kurungan|Bima Pratama|-7.806576251983643,110.36524200439453|Pleasure, Zoom, Burung, Birds",
            "106|106|20150609|HK|P|Menggugat|Rambu Di Atas Normal|Bima Pratama|-7.801228046417236,110.36493682861328|People, Urban, Street, Candid",
            "105|105|20141216|HK|L|Kebudayaan|Beyond Imagination|Bima Pratama|-6.993589401245117,107.05628967285156|Culture, Gunung Padang, Histoy, Sejarah, Purbakala, Heritage",
            "104|104|20141111|HK|C|Foto Yang Diciptakan|Lompatan Fotografis|Bima Pratama|-6.13522481918335,106.81228637695312|Conseptual, Long Exposure, Balet, Dance",
            "103|103|20141007|HK|L|Wajah-Wajah Ceria|Berprotetan di tengah sungai|Bima Pratama|-7.93107795715332,110.64791870117188|Air, Kali, Sahabat, Gembira, Riang, Bahagia, Bersama, Wisata, Friendship, Pertemanan, Teman",
            "102|102|20140708|HK|S|Hal Baru|Pendulum Modern|Bima Pratama|-6.1917724609375,106.79328918457031|Blackberry, BB, Prediksi, Ramalan, PEMILU, Calon Presiden, Memilih, Pilihan",
            "101|101|20140218|HK|L|Kembar/Mirip|Dua Jalan|Bima Pratama|1.2870924472808838,103.85324096679688|Pertama, Awal, Street, Jembatan, Air, Bawah Jembatan, Kolong Jembatan"
    };
}
