/*
 * Fixed display labels, indexed from 0: three gender entries and twelve constellations starting
 * with Capricorn.
 */
package com.lorberia.Lin.info;

/**
 * 记录用于本地用户登录后琐碎的静态信息
 * 				gender，constellation
 */
public class LinUserStateInfo {

	public static String[] genders = {
		"未知",
		"♂ 男",
		"♀ 女"
	};
	
	public static String[] constellations = {
		"摩羯 ♑",
		"水瓶 ♒",
		"双鱼 ♓",
		"白羊 ♈",
		"金牛 ♉",
		"双子 ♊",
		"巨蟹 ♋",
		"狮子 ♌",
		"处女 ♍",
		"天秤 ♎",
		"天蝎 ♏",
		"射手 ♐"
	};

}
