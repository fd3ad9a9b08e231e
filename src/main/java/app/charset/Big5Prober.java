/*
 * Scores text as Big5 one two-byte pair per feed call. A pair outside Big5's lead and trail ranges
 * subtracts one from the inherited confidence, and a pair found in the sorted frequent-code table
 * adds one. The caller chooses which offsets are fed.
 */
package app.charset;

/**
 * Scores two-byte codes as Big5 text: codes of the most frequent traditional Chinese characters and
 * punctuation raise the confidence, pairs outside Big5's lead and trail ranges lower it.
 */
public class Big5Prober extends CharsetProber {
	/**
	 * Built once when the class loads by Gb18030Prober.buildTable with the Big5 charset.
	 * Characters Big5 cannot encode as two bytes are dropped, and the table is sorted for binary
	 * search.
	 */
	private static final char[] frequentBig5Chars = Gb18030Prober.buildTable(
			"的一是不了在人有我他這個們中來上大為和國地到以說時要就出會可也你對生能而子那得於著下自之年過發後作裡用道行所然家種事成方多經麼去法學如都同現當沒動面起看定天分還進好小部其些主樣理心她本前開但因只從想實日軍者意無力它與長把機十民第公此已工使情明性知全三又關點正業外將兩高間由問很最重並物手應戰向頭文體政美相見被利什二等產或新己制身果加西斯月話合回特代內信表化老給世位次度門任常先海通教兒原東聲提立及比員解水名真論處走義各入幾口認條平系氣題活爾更別打女變四神總何電數安少報才結反受目太量再感建務做接必場件計管期市直德資命山金指克許統區保至隊形社便空決治展馬科司五基眼書非則聽白卻界達光放強即像難且權思王象完設式色路記南品住告類求據程北邊死張該交規萬取拉格望覺術領共確傳師觀清今切院讓識候帶導爭運笑飛風步改收根乾造言聯持組每濟車親極林服快辦議往元英士證近失轉夫令準布始怎呢存未遠叫台單影具羅字愛擊流備兵連調深商算質團集百需價花黨華城石級整府離況亞請技際約示復病息究線似官火斷精滿支視消越器容照須九增研寫稱企八功嗎包片史委乎查輕易早曾除農找裝廣顯吧阿李標談吃圖念六引歷首醫局突專費號盡另周較注語僅考落青隨選列武紅響雖推勢參希古眾構房半節土投某案黑維革劃敵致陳律足態護七興派孩驗責營星夠章音跟志底站嚴巴例防族供效續施留講型料終答緊黃絕奇察母京段依批群項故按河米圍江織害鬥雙境客紀採舉殺攻父蘇密低朝友訴止細願千值仍男錢破網熱助倒育屬坐帝限船臉職速刻樂否剛威毛狀率甚獨球般普怕彈校苦創假久錯承印晚蘭試股拿腦預誰益陽若哪微尼繼送急血驚傷素藥適波夜省初喜衛源食險待述陸習置居勞財環排福納歡雷警獲模充負雲停木遊龍樹疑層冷洲衝射略範竟句室異激漢村哈策演簡卡罪判擔州靜退既衣您宗積餘痛檢差富靈協角佔配征修皮揮勝降階審沉堅善媽劉讀啊超免壓銀買皇養伊懷執副亂抗犯追幫宣佛歲航優怪香著田鐵控稅左右份穿藝背陣草腳概惡塊頓敢守酒島託央戶烈洋哥索胡款靠評版寶座釋景顧弟登貨互付伯慢歐換聞危忙核暗姐介壞討麗良序升監臨亮露永呼味野架域沙掉括艦魚雜誤灣吉減編楚肯測敗屋跑夢散溫困劍漸封救貴槍缺樓縣尚毫移娘朋畫班智亦耳恩短掌恐遺固席松祕謝魯遇康慮幸均銷鐘詩藏趕劇票損忽巨炮舊端探湖錄葉春鄉附吸予禮港雨呀板庭婦歸睛飯額含順輸搖招婚脫補謂督毒油療旅澤材滅逐莫筆亡鮮詞聖擇尋廠睡博勒煙授諾倫岸奧唐賣俄炸載洛健堂旁宮喝借君禁陰園謀宋避抓榮姑孫逃牙束跳頂玉鎮雪午練迫爺篇肉嘴館遍凡礎洞卷坦牛寧紙諸訓私莊祖絲翻暴森塔默握戲隱熟骨訪弱蒙歌店鬼軟典欲薩夥遭盤爸擴蓋弄雄穩忘億刺擁徒姆楊齊賽趣曲刀床迎冰虛玩析窗醒妻透購替塞努休虎揚途侵刑綠兄迅套貿畢唯谷輪庫跡尤競街促延震棄甲偉麻川申緩潛閃售燈針哲絡抵朱埃抱鼓植純夏忍頁傑築折鄭貝尊吳秀混臣雅振染盛怒舞圓搞狂措姓殘秋培迷誠寬宇猛擺梅毀伸摩盟末乃悲拍丁趙，。、「」：！？；（）《》",
			"Big5");

	public Big5Prober() {
		super();
		// Set after super() so the inherited binarySearch searches the Big5 table.
		frequentChars = frequentBig5Chars;
	}

	@Override
	public void feed(byte[] buffer, int startOffset) {
		// A pair needs two bytes, so a negative offset or one on the last byte changes nothing and
		// does not count against Big5.
		if (startOffset < 0 || startOffset + 1 >= buffer.length) return;
		int lead = buffer[startOffset] & 0xff;
		int trail = buffer[startOffset + 1] & 0xff;
		// The lead must be 0xA1..0xF9 and the trail 0x40..0x7E or 0xA1..0xFE. For example 0xA4
		// 0x40 passes, while 0xA4 0x90 loses one point.
		if (lead < 0xa1 || lead > 0xf9 || trail < 0x40 || (trail > 0x7e && trail < 0xa1) || trail == 0xff) {
			confidence -= 1;
			return;
		}
		// Lead is the high byte, as in buildTable, so 0xA4,0x40 becomes 0xA440.
		char ch = (char) ((lead << 8) | trail);
		if (binarySearch(ch, frequentChars, frequentChars.length) >= 0) confidence += 1;
	}
}
