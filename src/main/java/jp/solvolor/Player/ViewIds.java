package jp.solvolor.Player;

/**
 * Every constant here is named after its own value written in hex. For example, ID_7F09007D holds
 * 0x7F09007D, which is 2131296381. Keep the name and the value in step when editing, because
 * callers look up a constant by the hex they expect.
 */
public abstract class ViewIds {
	/**
	 * All values share the high bytes 0x7F09. Only the low 16 bits differ from one entry to the
	 * next, so 0x7F09007D minus 0x7F090000 is 0x7D, or 125.
	 */
	public static int ID_7F09007D = 2131296381;
	/**
	 * The order of declaration is not numeric. Entries run in interleaved groups of five, so do
	 * not rely on position when searching for or inserting an id.
	 */
	public static int ID_7F0900B2 = 2131296434;
	public static int ID_7F090144 = 2131296580;
	public static int ID_7F0901A5 = 2131296677;
	public static int ID_7F0902CD = 2131296973;
	public static int ID_7F09007E = 2131296382;
	public static int ID_7F0900B3 = 2131296435;
	public static int ID_7F090147 = 2131296583;
	public static int ID_7F0901A6 = 2131296678;
	public static int ID_7F0902CE = 2131296974;
	public static int ID_7F09007F = 2131296383;
	public static int ID_7F0900B4 = 2131296436;
	public static int ID_7F09014D = 2131296589;
	public static int ID_7F0901A7 = 2131296679;
	public static int ID_7F0902CF = 2131296975;
	public static int ID_7F090080 = 2131296384;
	public static int ID_7F0900B5 = 2131296437;
	public static int ID_7F090158 = 2131296600;
	public static int ID_7F0901A9 = 2131296681;
	public static int ID_7F0902D0 = 2131296976;
	public static int ID_7F090081 = 2131296385;
	public static int ID_7F0900B6 = 2131296438;
	public static int ID_7F090159 = 2131296601;
	public static int ID_7F0901AA = 2131296682;
	public static int ID_7F0902D1 = 2131296977;
	public static int ID_7F090082 = 2131296386;
	public static int ID_7F0900B7 = 2131296439;
	public static int ID_7F090162 = 2131296610;
	public static int ID_7F0901AB = 2131296683;
	public static int ID_7F0902D3 = 2131296979;
	public static int ID_7F090083 = 2131296387;
	public static int ID_7F0900B8 = 2131296440;
	public static int ID_7F090164 = 2131296612;
	/**
	 * The gaps between neighbours are real. Here the jump from 0x1AB to 0x20E means no constant
	 * exists for the values in between, and code must not compute an id by adding an offset to a
	 * nearby field.
	 */
	public static int ID_7F09020E = 2131296782;
	public static int ID_7F0902D5 = 2131296981;
	public static int ID_7F090084 = 2131296388;
	public static int ID_7F0900B9 = 2131296441;
	public static int ID_7F09016A = 2131296618;
	public static int ID_7F09020F = 2131296783;
	public static int ID_7F0902D6 = 2131296982;
	public static int ID_7F090085 = 2131296389;
	public static int ID_7F0900BA = 2131296442;
	public static int ID_7F09016B = 2131296619;
	public static int ID_7F090210 = 2131296784;
	public static int ID_7F0902D7 = 2131296983;
	public static int ID_7F090086 = 2131296390;
	public static int ID_7F0900BB = 2131296443;
	public static int ID_7F09016C = 2131296620;
	public static int ID_7F090229 = 2131296809;
	public static int ID_7F0902D8 = 2131296984;
	public static int ID_7F090087 = 2131296391;
	public static int ID_7F0900BC = 2131296444;
	public static int ID_7F09016D = 2131296621;
	public static int ID_7F09022D = 2131296813;
	public static int ID_7F0902D9 = 2131296985;
	public static int ID_7F090088 = 2131296392;
	public static int ID_7F0900BD = 2131296445;
	public static int ID_7F09016E = 2131296622;
	public static int ID_7F09022E = 2131296814;
	public static int ID_7F0902DA = 2131296986;
	public static int ID_7F090089 = 2131296393;
	public static int ID_7F0900BE = 2131296446;
	public static int ID_7F09016F = 2131296623;
	public static int ID_7F090235 = 2131296821;
	public static int ID_7F0902DB = 2131296987;
	public static int ID_7F09008A = 2131296394;
	public static int ID_7F0900BF = 2131296447;
	public static int ID_7F090170 = 2131296624;
	public static int ID_7F090236 = 2131296822;
	public static int ID_7F0902DC = 2131296988;
	public static int ID_7F09008B = 2131296395;
	public static int ID_7F0900C0 = 2131296448;
	public static int ID_7F090171 = 2131296625;
	public static int ID_7F09023D = 2131296829;
	public static int ID_7F0902DD = 2131296989;
	public static int ID_7F09008C = 2131296396;
	public static int ID_7F0900C1 = 2131296449;
	public static int ID_7F090172 = 2131296626;
	public static int ID_7F090243 = 2131296835;
	public static int ID_7F0902DE = 2131296990;
	public static int ID_7F09008D = 2131296397;
	public static int ID_7F0900C2 = 2131296450;
	public static int ID_7F090173 = 2131296627;
	public static int ID_7F090251 = 2131296849;
	public static int ID_7F0902E0 = 2131296992;
	public static int ID_7F09008E = 2131296398;
	public static int ID_7F0900C3 = 2131296451;
	public static int ID_7F090174 = 2131296628;
	public static int ID_7F090260 = 2131296864;
	public static int ID_7F0902E7 = 2131296999;
	public static int ID_7F09008F = 2131296399;
	public static int ID_7F0900C4 = 2131296452;
	public static int ID_7F090175 = 2131296629;
	public static int ID_7F090261 = 2131296865;
	/**
	 * At 0x7F0902E8 the decimal value reaches 2131297000. Only the digits change here; the hex
	 * pattern and the 0x7F09 prefix hold as before.
	 */
	public static int ID_7F0902E8 = 2131297000;
	public static int ID_7F090090 = 2131296400;
	public static int ID_7F0900C5 = 2131296453;
	public static int ID_7F090176 = 2131296630;
	public static int ID_7F090262 = 2131296866;
	public static int ID_7F0902E9 = 2131297001;
	public static int ID_7F090091 = 2131296401;
	public static int ID_7F0900C6 = 2131296454;
	public static int ID_7F090177 = 2131296631;
	public static int ID_7F090263 = 2131296867;
	public static int ID_7F0902EA = 2131297002;
	public static int ID_7F090092 = 2131296402;
	public static int ID_7F0900C7 = 2131296455;
	public static int ID_7F090178 = 2131296632;
	public static int ID_7F090264 = 2131296868;
	public static int ID_7F0902EB = 2131297003;
	public static int ID_7F090093 = 2131296403;
	public static int ID_7F0900C8 = 2131296456;
	public static int ID_7F090179 = 2131296633;
	public static int ID_7F09027B = 2131296891;
	public static int ID_7F0902EC = 2131297004;
	public static int ID_7F090094 = 2131296404;
	public static int ID_7F0900C9 = 2131296457;
	public static int ID_7F09017A = 2131296634;
	public static int ID_7F09027C = 2131296892;
	public static int ID_7F0902ED = 2131297005;
	public static int ID_7F090095 = 2131296405;
	public static int ID_7F0900CA = 2131296458;
	public static int ID_7F09017B = 2131296635;
	public static int ID_7F09027D = 2131296893;
	public static int ID_7F0902F6 = 2131297014;
	public static int ID_7F090096 = 2131296406;
	public static int ID_7F0900CB = 2131296459;
	public static int ID_7F09017C = 2131296636;
	public static int ID_7F09027E = 2131296894;
	public static int ID_7F0902FE = 2131297022;
	/**
	 * This group is the first to include low entries such as 0x003 and 0x00F. These values sit far
	 * below the 0x07D at the top of the file, which again shows that order in the file does not
	 * follow value.
	 */
	public static int ID_7F090003 = 2131296259;
	public static int ID_7F090097 = 2131296407;
	public static int ID_7F0900CC = 2131296460;
	public static int ID_7F09017D = 2131296637;
	public static int ID_7F09028D = 2131296909;
	public static int ID_7F0902FF = 2131297023;
	public static int ID_7F09000F = 2131296271;
	public static int ID_7F090098 = 2131296408;
	public static int ID_7F0900CD = 2131296461;
	public static int ID_7F09018A = 2131296650;
	public static int ID_7F090294 = 2131296916;
	public static int ID_7F090300 = 2131297024;
	public static int ID_7F090046 = 2131296326;
	public static int ID_7F090099 = 2131296409;
	public static int ID_7F0900CE = 2131296462;
	public static int ID_7F09018C = 2131296652;
	public static int ID_7F0902A3 = 2131296931;
	/**
	 * From this point each group has four ids instead of five. Nothing depends on the group size;
	 * it only reflects which ids are present.
	 */
	public static int ID_7F090051 = 2131296337;
	public static int ID_7F09009A = 2131296410;
	public static int ID_7F0900CF = 2131296463;
	public static int ID_7F09018D = 2131296653;
	public static int ID_7F0902B4 = 2131296948;
	public static int ID_7F090052 = 2131296338;
	public static int ID_7F09009C = 2131296412;
	public static int ID_7F0900D0 = 2131296464;
	public static int ID_7F09018F = 2131296655;
	public static int ID_7F0902B5 = 2131296949;
	public static int ID_7F090062 = 2131296354;
	public static int ID_7F09009D = 2131296413;
	public static int ID_7F0900D1 = 2131296465;
	public static int ID_7F090190 = 2131296656;
	public static int ID_7F0902B6 = 2131296950;
	public static int ID_7F090064 = 2131296356;
	public static int ID_7F09009E = 2131296414;
	public static int ID_7F0900D5 = 2131296469;
	public static int ID_7F090191 = 2131296657;
	public static int ID_7F0902B7 = 2131296951;
	public static int ID_7F090069 = 2131296361;
	public static int ID_7F09009F = 2131296415;
	public static int ID_7F0900D7 = 2131296471;
	public static int ID_7F090192 = 2131296658;
	public static int ID_7F0902B8 = 2131296952;
	public static int ID_7F09006A = 2131296362;
	public static int ID_7F0900A0 = 2131296416;
	public static int ID_7F0900D8 = 2131296472;
	public static int ID_7F090193 = 2131296659;
	public static int ID_7F0902B9 = 2131296953;
	public static int ID_7F09006B = 2131296363;
	public static int ID_7F0900A1 = 2131296417;
	public static int ID_7F0900D9 = 2131296473;
	public static int ID_7F090194 = 2131296660;
	public static int ID_7F0902BA = 2131296954;
	public static int ID_7F09006C = 2131296364;
	public static int ID_7F0900A2 = 2131296418;
	public static int ID_7F0900DA = 2131296474;
	public static int ID_7F090195 = 2131296661;
	public static int ID_7F0902BC = 2131296956;
	public static int ID_7F09006D = 2131296365;
	public static int ID_7F0900A3 = 2131296419;
	public static int ID_7F0900DB = 2131296475;
	public static int ID_7F090196 = 2131296662;
	public static int ID_7F0902BE = 2131296958;
	public static int ID_7F09006E = 2131296366;
	public static int ID_7F0900A4 = 2131296420;
	public static int ID_7F0900DC = 2131296476;
	public static int ID_7F090197 = 2131296663;
	public static int ID_7F0902BF = 2131296959;
	public static int ID_7F09006F = 2131296367;
	public static int ID_7F0900A5 = 2131296421;
	public static int ID_7F0900DD = 2131296477;
	public static int ID_7F090198 = 2131296664;
	public static int ID_7F0902C0 = 2131296960;
	public static int ID_7F090070 = 2131296368;
	public static int ID_7F0900A6 = 2131296422;
	public static int ID_7F0900DE = 2131296478;
	public static int ID_7F090199 = 2131296665;
	public static int ID_7F0902C1 = 2131296961;
	public static int ID_7F090071 = 2131296369;
	public static int ID_7F0900A7 = 2131296423;
	public static int ID_7F0900DF = 2131296479;
	public static int ID_7F09019A = 2131296666;
	public static int ID_7F0902C2 = 2131296962;
	public static int ID_7F090073 = 2131296371;
	public static int ID_7F0900A8 = 2131296424;
	public static int ID_7F0900E0 = 2131296480;
	public static int ID_7F09019B = 2131296667;
	public static int ID_7F0902C3 = 2131296963;
	public static int ID_7F090074 = 2131296372;
	public static int ID_7F0900A9 = 2131296425;
	public static int ID_7F0900E8 = 2131296488;
	public static int ID_7F09019C = 2131296668;
	public static int ID_7F0902C4 = 2131296964;
	public static int ID_7F090075 = 2131296373;
	public static int ID_7F0900AA = 2131296426;
	public static int ID_7F0900E9 = 2131296489;
	public static int ID_7F09019D = 2131296669;
	public static int ID_7F0902C5 = 2131296965;
	public static int ID_7F090076 = 2131296374;
	public static int ID_7F0900AB = 2131296427;
	public static int ID_7F090128 = 2131296552;
	public static int ID_7F09019E = 2131296670;
	public static int ID_7F0902C6 = 2131296966;
	public static int ID_7F090077 = 2131296375;
	public static int ID_7F0900AC = 2131296428;
	public static int ID_7F090129 = 2131296553;
	public static int ID_7F09019F = 2131296671;
	public static int ID_7F0902C7 = 2131296967;
	public static int ID_7F090078 = 2131296376;
	public static int ID_7F0900AD = 2131296429;
	public static int ID_7F09012A = 2131296554;
	public static int ID_7F0901A0 = 2131296672;
	public static int ID_7F0902C8 = 2131296968;
	public static int ID_7F090079 = 2131296377;
	public static int ID_7F0900AE = 2131296430;
	public static int ID_7F09012B = 2131296555;
	public static int ID_7F0901A1 = 2131296673;
	public static int ID_7F0902C9 = 2131296969;
	public static int ID_7F09007A = 2131296378;
	public static int ID_7F0900AF = 2131296431;
	public static int ID_7F09012C = 2131296556;
	public static int ID_7F0901A2 = 2131296674;
	public static int ID_7F0902CA = 2131296970;
	public static int ID_7F09007B = 2131296379;
	public static int ID_7F0900B0 = 2131296432;
	public static int ID_7F09013E = 2131296574;
	public static int ID_7F0901A3 = 2131296675;
	public static int ID_7F0902CB = 2131296971;
	public static int ID_7F09007C = 2131296380;
	public static int ID_7F0900B1 = 2131296433;
	public static int ID_7F09013F = 2131296575;
	public static int ID_7F0901A4 = 2131296676;
	/**
	 * The fields are public static but not final, so any code can reassign them at run time. They
	 * are also not compile-time constants, so a switch statement cannot use them as case labels.
	 */
	public static int ID_7F0902CC = 2131296972;
}
