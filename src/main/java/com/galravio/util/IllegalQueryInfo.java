package com.galravio.util;

/**
 * 固定数据表：违章查询城市、保险公司电话、推送报警的默认列表（JSON 数组文字）
 */
public class IllegalQueryInfo {

	/**
	 * 支持违章查询的城市。city_name 城市名（不带"市"），city_id 查询用的城市编号；
	 * engineno / classno 为需要输入的发动机号 / 车架号位数：-1 全部，0 不需要，其它为后几位
	 */
	public static String QUERY_CITIES =
			"[{\"city_name\":\"北京\",\"city_id\":\"110100\",\"engineno\":-1,\"classno\":-1}," +
			"{\"city_name\":\"天津\",\"city_id\":\"120100\",\"engineno\":6,\"classno\":6}," +
			"{\"city_name\":\"上海\",\"city_id\":\"310100\",\"engineno\":-1,\"classno\":0}," +
			"{\"city_name\":\"重庆\",\"city_id\":\"500100\",\"engineno\":6,\"classno\":6}," +
			"{\"city_name\":\"石家庄\",\"city_id\":\"130100\",\"engineno\":6,\"classno\":6}," +
			"{\"city_name\":\"太原\",\"city_id\":\"140100\",\"engineno\":4,\"classno\":4}," +
			"{\"city_name\":\"呼和浩特\",\"city_id\":\"150100\",\"engineno\":6,\"classno\":6}," +
			"{\"city_name\":\"沈阳\",\"city_id\":\"210100\",\"engineno\":6,\"classno\":6}," +
			"{\"city_name\":\"大连\",\"city_id\":\"210200\",\"engineno\":6,\"classno\":6}," +
			"{\"city_name\":\"长春\",\"city_id\":\"220100\",\"engineno\":6,\"classno\":6}," +
			"{\"city_name\":\"哈尔滨\",\"city_id\":\"230100\",\"engineno\":6,\"classno\":6}," +
			"{\"city_name\":\"南京\",\"city_id\":\"320100\",\"engineno\":6,\"classno\":0}," +
			"{\"city_name\":\"苏州\",\"city_id\":\"320500\",\"engineno\":6,\"classno\":0}," +
			"{\"city_name\":\"杭州\",\"city_id\":\"330100\",\"engineno\":6,\"classno\":0}," +
			"{\"city_name\":\"宁波\",\"city_id\":\"330200\",\"engineno\":6,\"classno\":0}," +
			"{\"city_name\":\"合肥\",\"city_id\":\"340100\",\"engineno\":6,\"classno\":6}," +
			"{\"city_name\":\"福州\",\"city_id\":\"350100\",\"engineno\":6,\"classno\":6}," +
			"{\"city_name\":\"厦门\",\"city_id\":\"350200\",\"engineno\":6,\"classno\":6}," +
			"{\"city_name\":\"南昌\",\"city_id\":\"360100\",\"engineno\":6,\"classno\":6}," +
			"{\"city_name\":\"济南\",\"city_id\":\"370100\",\"engineno\":6,\"classno\":6}," +
			"{\"city_name\":\"青岛\",\"city_id\":\"370200\",\"engineno\":6,\"classno\":6}," +
			"{\"city_name\":\"郑州\",\"city_id\":\"410100\",\"engineno\":6,\"classno\":6}," +
			"{\"city_name\":\"武汉\",\"city_id\":\"420100\",\"engineno\":6,\"classno\":6}," +
			"{\"city_name\":\"长沙\",\"city_id\":\"430100\",\"engineno\":6,\"classno\":6}," +
			"{\"city_name\":\"广州\",\"city_id\":\"440100\",\"engineno\":6,\"classno\":6}," +
			"{\"city_name\":\"深圳\",\"city_id\":\"440300\",\"engineno\":-1,\"classno\":6}," +
			"{\"city_name\":\"佛山\",\"city_id\":\"440600\",\"engineno\":6,\"classno\":6}," +
			"{\"city_name\":\"东莞\",\"city_id\":\"441900\",\"engineno\":4,\"classno\":4}," +
			"{\"city_name\":\"南宁\",\"city_id\":\"450100\",\"engineno\":6,\"classno\":6}," +
			"{\"city_name\":\"海口\",\"city_id\":\"460100\",\"engineno\":0,\"classno\":6}," +
			"{\"city_name\":\"成都\",\"city_id\":\"510100\",\"engineno\":6,\"classno\":6}," +
			"{\"city_name\":\"贵阳\",\"city_id\":\"520100\",\"engineno\":6,\"classno\":6}," +
			"{\"city_name\":\"昆明\",\"city_id\":\"530100\",\"engineno\":6,\"classno\":6}," +
			"{\"city_name\":\"拉萨\",\"city_id\":\"540100\",\"engineno\":0,\"classno\":7}," +
			"{\"city_name\":\"西安\",\"city_id\":\"610100\",\"engineno\":6,\"classno\":3}," +
			"{\"city_name\":\"兰州\",\"city_id\":\"620100\",\"engineno\":6,\"classno\":6}," +
			"{\"city_name\":\"西宁\",\"city_id\":\"630100\",\"engineno\":0,\"classno\":6}," +
			"{\"city_name\":\"银川\",\"city_id\":\"640100\",\"engineno\":6,\"classno\":6}," +
			"{\"city_name\":\"乌鲁木齐\",\"city_id\":\"650100\",\"engineno\":0,\"classno\":6}]";

	/**
	 * 保险公司报案电话：A 公司名，B 电话
	 */
	public static String INSURANCE_PHONES =
			"[{\"A\":\"中国人民财产保险\",\"B\":\"95518\"}," +
			"{\"A\":\"中国平安财产保险\",\"B\":\"95511\"}," +
			"{\"A\":\"中国太平洋财产保险\",\"B\":\"95500\"}," +
			"{\"A\":\"中国人寿财产保险\",\"B\":\"95519\"}," +
			"{\"A\":\"中华联合财产保险\",\"B\":\"95585\"}," +
			"{\"A\":\"中国大地财产保险\",\"B\":\"95590\"}," +
			"{\"A\":\"阳光财产保险\",\"B\":\"95510\"}," +
			"{\"A\":\"太平财产保险\",\"B\":\"95589\"}," +
			"{\"A\":\"天安财产保险\",\"B\":\"95505\"}," +
			"{\"A\":\"永安财产保险\",\"B\":\"95502\"}," +
			"{\"A\":\"华安财产保险\",\"B\":\"95556\"}," +
			"{\"A\":\"都邦财产保险\",\"B\":\"95586\"}]";

	/**
	 * 推送报警默认列表（个人版/企业版）：id 为掩码里的位（0..127），alarmType 报警名（列表里显示，
	 * 也是开关时查找的键，不能重复），state "1" 开 "0" 关
	 */
	public static String BYCLALARM =
			"[{\"id\":0,\"alarmType\":\"紧急报警\",\"state\":\"1\"}," +
			"{\"id\":1,\"alarmType\":\"超速报警\",\"state\":\"1\"}," +
			"{\"id\":2,\"alarmType\":\"疲劳驾驶报警\",\"state\":\"1\"}," +
			"{\"id\":4,\"alarmType\":\"定位模块故障报警\",\"state\":\"1\"}," +
			"{\"id\":5,\"alarmType\":\"定位天线断路报警\",\"state\":\"1\"}," +
			"{\"id\":7,\"alarmType\":\"低电压报警\",\"state\":\"1\"}," +
			"{\"id\":8,\"alarmType\":\"断电报警\",\"state\":\"1\"}," +
			"{\"id\":11,\"alarmType\":\"摄像头故障报警\",\"state\":\"1\"}," +
			"{\"id\":19,\"alarmType\":\"超时停车报警\",\"state\":\"1\"}," +
			"{\"id\":20,\"alarmType\":\"进出区域报警\",\"state\":\"1\"}," +
			"{\"id\":21,\"alarmType\":\"进出路线报警\",\"state\":\"1\"}," +
			"{\"id\":23,\"alarmType\":\"路线偏离报警\",\"state\":\"1\"}," +
			"{\"id\":25,\"alarmType\":\"油量异常报警\",\"state\":\"1\"}," +
			"{\"id\":26,\"alarmType\":\"车辆被盗报警\",\"state\":\"1\"}," +
			"{\"id\":27,\"alarmType\":\"非法点火报警\",\"state\":\"1\"}," +
			"{\"id\":28,\"alarmType\":\"非法位移报警\",\"state\":\"1\"}," +
			"{\"id\":29,\"alarmType\":\"碰撞报警\",\"state\":\"1\"}," +
			"{\"id\":30,\"alarmType\":\"侧翻报警\",\"state\":\"1\"}," +
			"{\"id\":31,\"alarmType\":\"非法开门报警\",\"state\":\"1\"}," +
			"{\"id\":32,\"alarmType\":\"防拆除报警\",\"state\":\"1\"}," +
			"{\"id\":33,\"alarmType\":\"离线报警\",\"state\":\"1\"}]";

	/**
	 * 云平台推送报警默认列表：id 为 1..24（掩码里第 id 位，24 个都要有），alarmType 报警名
	 * （列表里显示，也是开关时查找的键，不能重复），state "1" 开 "0" 关
	 */
	public static String CLOUDALARM =
			"[{\"id\":1,\"alarmType\":\"紧急报警\",\"state\":\"1\"}," +
			"{\"id\":2,\"alarmType\":\"超速报警\",\"state\":\"1\"}," +
			"{\"id\":3,\"alarmType\":\"疲劳驾驶报警\",\"state\":\"1\"}," +
			"{\"id\":4,\"alarmType\":\"低电压报警\",\"state\":\"1\"}," +
			"{\"id\":5,\"alarmType\":\"断电报警\",\"state\":\"1\"}," +
			"{\"id\":6,\"alarmType\":\"防拆除报警\",\"state\":\"1\"}," +
			"{\"id\":7,\"alarmType\":\"进区域报警\",\"state\":\"1\"}," +
			"{\"id\":8,\"alarmType\":\"出区域报警\",\"state\":\"1\"}," +
			"{\"id\":9,\"alarmType\":\"非法点火报警\",\"state\":\"1\"}," +
			"{\"id\":10,\"alarmType\":\"非法位移报警\",\"state\":\"1\"}," +
			"{\"id\":11,\"alarmType\":\"震动报警\",\"state\":\"1\"}," +
			"{\"id\":12,\"alarmType\":\"碰撞报警\",\"state\":\"1\"}," +
			"{\"id\":13,\"alarmType\":\"侧翻报警\",\"state\":\"1\"}," +
			"{\"id\":14,\"alarmType\":\"定位模块故障报警\",\"state\":\"1\"}," +
			"{\"id\":15,\"alarmType\":\"定位天线断路报警\",\"state\":\"1\"}," +
			"{\"id\":16,\"alarmType\":\"定位天线短路报警\",\"state\":\"1\"}," +
			"{\"id\":17,\"alarmType\":\"超时停车报警\",\"state\":\"1\"}," +
			"{\"id\":18,\"alarmType\":\"路线偏离报警\",\"state\":\"1\"}," +
			"{\"id\":19,\"alarmType\":\"油量异常报警\",\"state\":\"1\"}," +
			"{\"id\":20,\"alarmType\":\"车辆被盗报警\",\"state\":\"1\"}," +
			"{\"id\":21,\"alarmType\":\"非法开门报警\",\"state\":\"1\"}," +
			"{\"id\":22,\"alarmType\":\"温度异常报警\",\"state\":\"1\"}," +
			"{\"id\":23,\"alarmType\":\"电池低电报警\",\"state\":\"1\"}," +
			"{\"id\":24,\"alarmType\":\"摄像头故障报警\",\"state\":\"1\"}]";
}
