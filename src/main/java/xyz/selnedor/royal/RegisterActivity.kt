/*
 * Shows a registration form, loads up to five extra select groups from the server, and sends the
 * user's answers when the register button is tapped. onCreate creates a set of shared holders:
 * Ref.ObjectRef wrappers for each group's flag and name, and ArrayLists for its labels and values.
 * GetItemsHandler fills these holders when the get_item.php response arrives, and
 * RegisterClickListener reads the same instances when the button is tapped. The progress dialog is
 * shown before the request is sent and is handed to both of those objects. The prefecture spinner
 * rebuilds the city spinner on each selection. dispatchTouchEvent moves focus to focusLayout on
 * every touch, so the two text fields lose focus and their listeners hide the soft keyboard.
 */
package xyz.selnedor.royal

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner

import androidx.appcompat.app.AppCompatActivity

import com.github.kittinunf.fuel.Fuel

import java.nio.charset.Charset

import org.jetbrains.anko.indeterminateProgressDialog

import kotlin.jvm.internal.Ref

class RegisterActivity : AppCompatActivity() {

    /**
     * One row from get_item.php. item_no picks the select group (-1 to -5), item_1 is its view
     * flag, item_2 its name, item_3 the labels shown and item_4 the values sent.
     */
    data class GetItem(
        val item_no: String,
        val item_1: String,
        val item_2: String,
        val item_3: String,
        val item_4: String
    )

    data class ExeRegister(
        val register_state: String
    )

    /**
     * Order matters here. setContentView has to run before any findViewById call. The holders must
     * exist before the request is sent, because the response handler writes into them. The
     * listeners are attached after the request, so the form can be used while the response is
     * still pending.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        /**
         * The private "util_setting" file supplies util_url, the base of the request URL. The same
         * prefs object is passed to RegisterClickListener. If util_url is not stored, getString
         * falls back to "", so the URL becomes just "/register/get_item.php".
         */
        val sharedPrefs: SharedPreferences =
            this.getSharedPreferences("util_setting", Context.MODE_PRIVATE)
        val setMem = SetMember(this)
        /**
         * The result's memberShip is sent as the only request parameter. The whole object is also
         * handed to RegisterClickListener.
         */
        val data = setMem.selector()

        val loadingView = this.indeterminateProgressDialog(
            message = "少々お待ちください",
            title = "NOW LOADING")
        /**
         * The same dialog instance goes to GetItemsHandler and RegisterClickListener, so both the
         * load and the submit can use it.
         */
        loadingView.show()

        val genderItem = arrayOf("男性", "女性")
        /**
         * Paired by index with genderItem: 男性 is sent as "1" and 女性 as "2". The labels go to
         * GetItemsHandler and the values go to RegisterClickListener, so both arrays must keep the
         * same length and order.
         */
        val optionValue1: Array<String> = arrayOf("1", "2")
        val ageItem: Array<String> = arrayOf("10代（18歳未満と高校生除く）",
                                             "20代前半",
                                             "20代後半",
                                             "30代前半",
                                             "30代後半",
                                             "40代前半",
                                             "40代後半",
                                             "50代前半",
                                             "50代後半",
                                             "60代前半",
                                             "60代後半",
                                             "70歳以上")
        /**
         * Paired by index with ageItem. Both hold 12 entries. For example, index 2, "20代後半", is
         * sent as "25", and index 11, "70歳以上", is sent as "70".
         */
        val optionValue2: Array<String> = arrayOf("10", "20", "25", "30", "35",
                                                  "40", "45", "50", "55", "60",
                                                  "65", "70")
        /**
         * Holds 47 prefectures. The prefecture listener's when branches 0 to 46 follow this exact
         * order, so reordering or inserting an entry here shifts which city list each prefecture
         * shows.
         */
        val prefItem: Array<String> = arrayOf("北海道", "青森", "岩手", "宮城", "秋田",
                                              "山形", "福島", "茨城", "栃木", "群馬",
                                              "埼玉", "千葉", "東京", "神奈川", "山梨",
                                              "長野", "新潟", "富山", "石川", "福井",
                                              "岐阜", "静岡", "愛知", "三重", "滋賀",
                                              "京都", "兵庫", "奈良", "大阪", "和歌山",
                                              "鳥取", "島根", "岡山", "広島", "山口",
                                              "徳島", "香川", "愛媛", "高知", "福岡",
                                              "佐賀", "長崎", "熊本", "大分", "宮崎",
                                              "鹿児島", "沖縄")
        /**
         * Declared var because the prefecture listener replaces it. It starts with the same list
         * as position 0. GetItemsHandler receives a new Ref whose element is the array held at the
         * moment of that call. Later reassignments of citeItem change this local only, not that
         * Ref's element.
         */
        var citeItem: Array<String> = arrayOf("札幌市", "函館市", "小樽市", "旭川市", "室蘭市", "釧路市", "帯広市", "北見市", "夕張市", "岩見沢市", "網走市", "留萌市", "苫小牧市", "稚内市", "美唄市", "芦別市", "江別市", "赤平市", "紋別市", "士別市", "名寄市", "三笠市", "根室市", "千歳市", "滝川市", "砂川市", "歌志内市", "深川市", "富良野市", "登別市", "恵庭市", "伊達市", "北広島市", "石狩市", "北斗市")

        /**
         * A Ref.ObjectRef wraps the String so GetItemsHandler can assign element and
         * RegisterClickListener can read the new value through the same holder object. The flag
         * stays "1" and the name stays "" until a response row sets them.
         */
        val selSelect1 = Ref.ObjectRef<String>().apply { element = "1" }
        val selSelect1Name = Ref.ObjectRef<String>().apply { element = "" }
        /**
         * For each of the five groups, the flag comes from item_1, Name from item_2, Option from
         * item_3 and OptionValue from item_4. The lists start empty and are filled only by the response.
         */
        val selSelect1Option = ArrayList<String>()
        val selSelect1OptionValue = ArrayList<String>()

        /**
         * Groups 2 to 5 have the same shape as group 1. Each group's flag, Name, Option and
         * OptionValue are passed to GetItemsHandler in that order. Only the flag and OptionValue
         * are passed on to RegisterClickListener.
         */
        val selSelect2 = Ref.ObjectRef<String>().apply { element = "1" }
        val selSelect2Name = Ref.ObjectRef<String>().apply { element = "" }
        val selSelect2Option = ArrayList<String>()
        val selSelect2OptionValue = ArrayList<String>()

        val selSelect3 = Ref.ObjectRef<String>().apply { element = "1" }
        val selSelect3Name = Ref.ObjectRef<String>().apply { element = "" }
        val selSelect3Option = ArrayList<String>()
        val selSelect3OptionValue = ArrayList<String>()

        val selSelect4 = Ref.ObjectRef<String>().apply { element = "1" }
        val selSelect4Name = Ref.ObjectRef<String>().apply { element = "" }
        val selSelect4Option = ArrayList<String>()
        val selSelect4OptionValue = ArrayList<String>()

        val selSelect5 = Ref.ObjectRef<String>().apply { element = "1" }
        val selSelect5Name = Ref.ObjectRef<String>().apply { element = "" }
        val selSelect5Option = ArrayList<String>()
        val selSelect5OptionValue = ArrayList<String>()

        // Client生成
        val url = sharedPrefs.getString("util_url", "") + "/register/get_item.php"
        val params = HashMap<String, Any?>()
        params["member_ship"] = data.memberShip

        /**
         * Posts member_ship to get_item.php. The body is decoded as UTF-8 and given to
         * GetItemsHandler together with every holder and label array. The call returns before the
         * response arrives, so the rest of onCreate runs first.
         */
        val request = Fuel.post(url, params.toList())

        // Response
        request.responseString(Charset.forName("UTF8"), GetItemsHandler(
            this, loadingView,
            selSelect1, selSelect1Name, selSelect1Option, selSelect1OptionValue,
            selSelect2, selSelect2Name, selSelect2Option, selSelect2OptionValue,
            selSelect3, selSelect3Name, selSelect3Option, selSelect3OptionValue,
            selSelect4, selSelect4Name, selSelect4Option, selSelect4OptionValue,
            selSelect5, selSelect5Name, selSelect5Option, selSelect5OptionValue,
            genderItem, ageItem, prefItem, Ref.ObjectRef<Array<String>>().apply { element = citeItem }))

        // 戻るボタン
        findViewById<ImageButton>(R.id.returnButton).setOnClickListener {
            val intent = Intent(this, HelloActivity::class.java)
            // CLEAR_TOP removes any activities above an existing HelloActivity in the task.
            // finish() then removes this screen, so Back does not return to a half-filled form.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            finish()
        }

        // ニックネーム
        findViewById<EditText>(R.id.nameEdit).setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                // Runs when the nickname field loses focus. That usually happens because
                // dispatchTouchEvent moved focus to focusLayout. A flags value of 0 hides the
                // keyboard without any extra conditions.
                val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(v.windowToken, 0)
            }
        }

        // 都道府県
        val optionPref: Spinner = findViewById(R.id.prefSpinner)
        /**
         * Each new prefecture position rebuilds the city spinner from scratch. The city the user
         * had picked is dropped and the first city of the new prefecture is selected.
         */
        optionPref.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected (parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // citeItem is cleared first, so a position outside 0 to 46 matches no branch and
                // leaves the city spinner with an empty list.
                citeItem = emptyArray()
                when(position){
                    // Branch numbers equal indexes into prefItem. For example, position 12 is 東京,
                    // whose list begins with 千代田区, and position 46 is 沖縄, whose list begins with
                    // 那覇市.
                    0 -> {
                        citeItem = arrayOf("札幌市", "函館市", "小樽市", "旭川市", "室蘭市", "釧路市", "帯広市", "北見市", "夕張市", "岩見沢市", "網走市", "留萌市", "苫小牧市", "稚内市", "美唄市", "芦別市", "江別市", "赤平市", "紋別市", "士別市", "名寄市", "三笠市", "根室市", "千歳市", "滝川市", "砂川市", "歌志内市", "深川市", "富良野市", "登別市", "恵庭市", "伊達市", "北広島市", "石狩市", "北斗市")
                    }
                    1 -> {
                        citeItem = arrayOf("青森市", "弘前市", "八戸市", "黒石市", "五所川原市", "十和田市", "三沢市", "むつ市", "つがる市", "平川市")
                    }
                    2 -> {
                        citeItem = arrayOf("盛岡市", "宮古市", "大船渡市", "花巻市", "北上市", "久慈市", "遠野市", "一関市", "陸前高田市", "釜石市", "二戸市", "八幡平市", "奥州市")
                    }
                    3 -> {
                        citeItem = arrayOf("仙台市", "石巻市", "塩竈市", "気仙沼市", "白石市", "名取市", "角田市", "多賀城市", "岩沼市", "登米市", "栗原市", "東松島市", "大崎市")
                    }
                    4 -> {
                        citeItem = arrayOf("秋田市", "能代市", "横手市", "大館市", "男鹿市", "湯沢市", "鹿角市", "由利本荘市", "潟上市", "大仙市", "北秋田市", "にかほ市", "仙北市")
                    }
                    5 -> {
                        citeItem = arrayOf("山形市", "米沢市", "鶴岡市", "酒田市", "新庄市", "寒河江市", "上山市", "村山市", "長井市", "天童市", "東根市", "尾花沢市", "南陽市")
                    }
                    6 -> {
                        citeItem = arrayOf("福島市", "会津若松市", "郡山市", "いわき市", "白河市", "須賀川市", "喜多方市", "相馬市", "二本松市", "田村市", "南相馬市", "伊達市", "本宮市")
                    }
                    7 -> {
                        citeItem = arrayOf("水戸市", "日立市", "土浦市", "古河市", "石岡市", "結城市", "龍ケ崎市", "下妻市", "常陸太田市", "常総市", "高萩市", "北茨城市", "笠間市", "取手市", "牛久市", "つくば市", "ひたちなか市", "鹿嶋市", "潮来市", "守谷市", "常陸大宮市", "那珂市", "筑西市", "坂東市", "稲敷市", "かすみがうら市", "桜川市", "神栖市", "行方市", "鉾田市", "つくばみらい市", "小美玉市")
                    }
                    8 -> {
                        citeItem = arrayOf("宇都宮市", "足利市", "栃木市", "佐野市", "鹿沼市", "日光市", "小山市", "真岡市", "大田原市", "矢板市", "那須塩原市", "さくら市", "那須烏山市", "下野市")
                    }
                    9 -> {
                        citeItem = arrayOf("前橋市", "高崎市", "桐生市", "伊勢崎市", "太田市", "沼田市", "館林市", "渋川市", "藤岡市", "富岡市", "安中市", "みどり市")
                    }
                    10 -> {
                        citeItem = arrayOf("さいたま市", "川越市", "熊谷市", "川口市", "行田市", "秩父市", "所沢市", "飯能市", "加須市", "本庄市", "東松山市", "春日部市", "狭山市", "羽生市", "鴻巣市", "深谷市", "上尾市", "草加市", "越谷市", "蕨市", "戸田市", "入間市", "鳩ケ谷市", "朝霞市", "志木市", "和光市", "新座市", "桶川市", "久喜市", "北本市", "八潮市", "富士見市", "三郷市", "蓮田市", "坂戸市", "幸手市", "鶴ケ島市", "日高市", "吉川市", "ふじみ野市")
                    }
                    11 -> {
                        citeItem = arrayOf("千葉市", "銚子市", "市川市", "船橋市", "館山市", "木更津市", "松戸市", "野田市", "茂原市", "成田市", "佐倉市", "東金市", "旭市", "習志野市", "柏市", "勝浦市", "市原市", "流山市", "八千代市", "我孫子市", "鴨川市", "鎌ケ谷市", "君津市", "富津市", "浦安市", "四街道市", "袖ケ浦市", "八街市", "印西市", "白井市", "富里市", "南房総市", "匝瑳市", "香取市", "山武市", "いすみ市")
                    }
                    12 -> {
                        citeItem = arrayOf("千代田区", "中央区", "港区", "新宿区", "文京区", "台東区", "墨田区", "江東区", "品川区", "目黒区", "大田区", "世田谷区", "渋谷区", "中野区", "杉並区", "豊島区", "北区", "荒川区", "板橋区", "練馬区", "足立区", "葛飾区", "江戸川区", "八王子市", "立川市", "武蔵野市", "三鷹市", "青梅市", "府中市", "昭島市", "調布市", "町田市", "小金井市", "小平市", "日野市", "東村山市", "国分寺市", "国立市", "福生市", "狛江市", "東大和市", "清瀬市", "東久留米市", "武蔵村山市", "多摩市", "稲城市", "羽村市", "あきる野市", "西東京市")
                    }
                    13 -> {
                        citeItem = arrayOf("横浜市", "川崎市", "横須賀市", "平塚市", "鎌倉市", "藤沢市", "小田原市", "茅ヶ崎市", "逗子市", "相模原市", "三浦市", "秦野市", "厚木市", "大和市", "伊勢原市", "海老名市", "座間市", "南足柄市", "綾瀬市")
                    }
                    14 -> {
                        citeItem = arrayOf("甲府市", "富士吉田市", "都留市", "山梨市", "大月市", "韮崎市", "南アルプス市", "北杜市", "甲斐市", "笛吹市", "上野原市", "甲州市", "中央市")
                    }
                    15 -> {
                        citeItem = arrayOf("長野市", "松本市", "上田市", "岡谷市", "飯田市", "諏訪市", "須坂市", "小諸市", "伊那市", "駒ケ根市", "中野市", "大町市", "飯山市", "茅野市", "塩尻市", "佐久市", "千曲市", "東御市", "安曇野市")
                    }
                    16 -> {
                        citeItem = arrayOf("新潟市", "長岡市", "三条市", "柏崎市", "新発田市", "小千谷市", "加茂市", "十日町市", "見附市", "村上市", "燕市", "糸魚川市", "妙高市", "五泉市", "上越市", "阿賀野市", "魚沼市", "南魚沼市", "胎内市", "佐渡市")
                    }
                    17 -> {
                        citeItem = arrayOf("富山市", "高岡市", "魚津市", "氷見市", "滑川市", "黒部市", "砺波市", "小矢部市", "南砺市", "射水市")
                    }
                    18 -> {
                        citeItem = arrayOf("金沢市", "七尾市", "小松市", "輪島市", "珠洲市", "加賀市", "羽咋市", "かほく市", "白山市", "能美市")
                    }
                    19 -> {
                        citeItem = arrayOf("福井市", "敦賀市", "小浜市", "大野市", "勝山市", "鯖江市", "あわら市", "越前市", "坂井市")
                    }
                    20 -> {
                        citeItem = arrayOf("岐阜市", "大垣市", "高山市", "多治見市", "関市", "中津川市", "美濃市", "瑞浪市", "羽島市", "恵那市", "美濃加茂市", "土岐市", "各務原市", "可児市", "山県市", "瑞穂市", "飛騨市", "本巣市", "郡上市", "下呂市", "海津市")
                    }
                    21 -> {
                        citeItem = arrayOf("静岡市", "浜松市", "沼津市", "熱海市", "三島市", "富士宮市", "伊東市", "島田市", "富士市", "磐田市", "焼津市", "掛川市", "藤枝市", "御殿場市", "袋井市", "下田市", "裾野市", "湖西市", "伊豆市", "御前崎市", "菊川市", "伊豆の国市", "牧之原市")
                    }
                    22 -> {
                        citeItem = arrayOf("名古屋市", "豊橋市", "岡崎市", "一宮市", "瀬戸市", "半田市", "春日井市", "豊川市", "津島市", "碧南市", "刈谷市", "豊田市", "安城市", "西尾市", "蒲郡市", "犬山市", "常滑市", "江南市", "小牧市", "稲沢市", "新城市", "東海市", "大府市", "知多市", "知立市", "尾張旭市", "高浜市", "岩倉市", "豊明市", "日進市", "田原市", "愛西市", "清須市", "北名古屋市", "弥富市")
                    }
                    23 -> {
                        citeItem = arrayOf("津市", "四日市市", "伊勢市", "松阪市", "桑名市", "鈴鹿市", "名張市", "尾鷲市", "亀山市", "鳥羽市", "熊野市", "いなべ市", "志摩市", "伊賀市")
                    }
                    24 -> {
                        citeItem = arrayOf("大津市", "彦根市", "長浜市", "近江八幡市", "草津市", "守山市", "栗東市", "甲賀市", "野洲市", "湖南市", "高島市", "東近江市", "米原市")
                    }
                    25 -> {
                        citeItem = arrayOf("京都市", "福知山市", "舞鶴市", "綾部市", "宇治市", "宮津市", "亀岡市", "城陽市", "向日市", "長岡京市", "八幡市", "京田辺市", "京丹後市", "南丹市", "木津川市")
                    }
                    26 -> {
                        citeItem = arrayOf("神戸市", "姫路市", "尼崎市", "明石市", "西宮市", "洲本市", "芦屋市", "伊丹市", "相生市", "豊岡市", "加古川市", "赤穂市", "西脇市", "宝塚市", "三木市", "高砂市", "川西市", "小野市", "三田市", "加西市", "篠山市", "養父市", "丹波市", "南あわじ市", "朝来市", "淡路市", "宍粟市", "加東市", "たつの市")
                    }
                    27 -> {
                        citeItem = arrayOf("奈良市", "大和高田市", "大和郡山市", "天理市", "橿原市", "桜井市", "五條市", "御所市", "生駒市", "香芝市", "葛城市", "宇陀市")
                    }
                    28 -> {
                        citeItem = arrayOf("大阪市", "堺市", "岸和田市", "豊中市", "池田市", "吹田市", "泉大津市", "高槻市", "貝塚市", "守口市", "枚方市", "茨木市", "八尾市", "泉佐野市", "富田林市", "寝屋川市", "河内長野市", "松原市", "大東市", "和泉市", "箕面市", "柏原市", "羽曳野市", "門真市", "摂津市", "高石市", "藤井寺市", "東大阪市", "泉南市", "四條畷市", "交野市", "大阪狭山市", "阪南市")
                    }
                    29 -> {
                        citeItem = arrayOf("和歌山市", "海南市", "橋本市", "有田市", "御坊市", "田辺市", "新宮市", "紀の川市", "岩出市")
                    }
                    30 -> {
                        citeItem = arrayOf("鳥取市", "米子市", "倉吉市", "境港市")
                    }
                    31 -> {
                        citeItem = arrayOf("松江市", "浜田市", "出雲市", "益田市", "大田市", "安来市", "江津市", "雲南市")
                    }
                    32 -> {
                        citeItem = arrayOf("岡山市", "倉敷市", "津山市", "玉野市", "笠岡市", "井原市", "総社市", "高梁市", "新見市", "備前市", "瀬戸内市", "赤磐市", "真庭市", "美作市", "浅口市")
                    }
                    33 -> {
                        citeItem = arrayOf("広島市", "呉市", "竹原市", "三原市", "尾道市", "福山市", "府中市", "三次市", "庄原市", "大竹市", "東広島市", "廿日市市", "安芸高田市", "江田島市")
                    }
                    34 -> {
                        citeItem = arrayOf("下関市", "宇部市", "山口市", "萩市", "防府市", "下松市", "岩国市", "光市", "長門市", "柳井市", "美祢市", "周南市", "山陽小野田市")
                    }
                    35 -> {
                        citeItem = arrayOf("徳島市", "鳴門市", "小松島市", "阿南市", "吉野川市", "阿波市", "美馬市", "三好市")
                    }
                    36 -> {
                        citeItem = arrayOf("高松市", "丸亀市", "坂出市", "善通寺市", "観音寺市", "さぬき市", "東かがわ市", "三豊市")
                    }
                    37 -> {
                        citeItem = arrayOf("松山市", "今治市", "宇和島市", "八幡浜市", "新居浜市", "西条市", "大洲市", "伊予市", "四国中央市", "西予市", "東温市")
                    }
                    38 -> {
                        citeItem = arrayOf("高知市", "室戸市", "安芸市", "南国市", "土佐市", "須崎市", "宿毛市", "土佐清水市", "四万十市", "香南市", "香美市")
                    }
                    39 -> {
                        citeItem = arrayOf("北九州市", "福岡市", "大牟田市", "久留米市", "直方市", "飯塚市", "田川市", "柳川市", "八女市", "筑後市", "大川市", "行橋市", "豊前市", "中間市", "小郡市", "筑紫野市", "春日市", "大野城市", "宗像市", "太宰府市", "糸島市", "古賀市", "福津市", "うきは市", "宮若市", "嘉麻市", "朝倉市", "みやま市")
                    }
                    40 -> {
                        citeItem = arrayOf("佐賀市", "唐津市", "鳥栖市", "多久市", "伊万里市", "武雄市", "鹿島市", "小城市", "嬉野市", "神埼市")
                    }
                    41 -> {
                        citeItem = arrayOf("長崎市", "佐世保市", "島原市", "諫早市", "大村市", "平戸市", "松浦市", "五島市", "西海市", "雲仙市", "南島原市", "対馬市", "壱岐市")
                    }
                    42 -> {
                        citeItem = arrayOf("熊本市", "八代市", "人吉市", "荒尾市", "水俣市", "玉名市", "山鹿市", "菊池市", "宇土市", "上天草市", "宇城市", "阿蘇市", "天草市", "合志市")
                    }
                    43 -> {
                        citeItem = arrayOf("大分市", "別府市", "中津市", "日田市", "佐伯市", "臼杵市", "津久見市", "竹田市", "豊後高田市", "杵築市", "宇佐市", "豊後大野市", "由布市", "国東市")
                    }
                    44 -> {
                        citeItem = arrayOf("宮崎市", "都城市", "延岡市", "日南市", "小林市", "日向市", "串間市", "西都市", "えびの市")
                    }
                    45 -> {
                        citeItem = arrayOf("鹿児島市", "鹿屋市", "枕崎市", "阿久根市", "出水市", "伊佐市", "指宿市", "西之表市", "垂水市", "薩摩川内市", "日置市", "曽於市", "霧島市", "いちき串木野市", "南さつま市", "志布志市", "奄美市", "南九州市")
                    }
                    46 -> {
                        citeItem = arrayOf("那覇市", "宜野湾市", "浦添市", "名護市", "糸満市", "沖縄市", "豊見城市", "うるま市", "南城市", "石垣市", "宮古島市")
                    }
                }
                // Built after the when, so it uses whichever array the branch assigned. Each call
                // creates a new adapter with the custom_spinner row layout rather than changing
                // the old adapter's data.
                val optionCite: Spinner = findViewById(R.id.citySpinner)
                optionCite.adapter = ArrayAdapter<String>(this@RegisterActivity, R.layout.custom_spinner, citeItem)

                val optionCityView: Spinner = findViewById(R.id.citySpinner)
                // Resets the city choice to index 0, the first entry of the list just assigned.
                optionCityView.setSelection(0)
            }
            // With nothing selected, the city spinner keeps its last adapter.
            override fun onNothingSelected (parent: AdapterView<*>?) {}
        }

        // コメント
        findViewById<EditText>(R.id.commnetEdit).setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                // Same keyboard handling as the nickname field, triggered when the comment field
                // loses focus.
                val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(v.windowToken, 0)
            }
        }

        /**
         * The listener gets the value arrays and OptionValue lists but not the label lists. It
         * shares the same list and Ref instances that GetItemsHandler fills. If the button is
         * tapped before the response arrives, it sees empty value lists and flags of "1".
         */
        findViewById<ImageButton>(R.id.registerButton).setOnClickListener(
            RegisterClickListener(
                this,
                optionValue1, optionValue2,
                selSelect1, selSelect1OptionValue,
                selSelect2, selSelect2OptionValue,
                selSelect3, selSelect3OptionValue,
                selSelect4, selSelect4OptionValue,
                selSelect5, selSelect5OptionValue,
                loadingView, sharedPrefs, data
            )
        )
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Runs for every touch on the screen, before the touch is delivered to the touched view.
        val focusView: LinearLayout = findViewById(R.id.focusLayout)
        // Moving focus here takes it away from nameEdit or commnetEdit, which fires their focus
        // listeners and hides the keyboard. This works only if focusLayout accepts focus.
        // Otherwise requestFocus returns false and the field keeps its focus.
        focusView.requestFocus()
        // The event is still passed to the normal dispatch and its result returned, so buttons and
        // spinners receive their taps as usual.
        return super.dispatchTouchEvent(ev)
    }
}
