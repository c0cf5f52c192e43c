/*
 * Names the string keys for the SDK app id and key, a second app id and key pair, the game type
 * and the channel.
 */
package com.melvilia.gamesdk.pro.config;

public class GameConfigKeys {
  public static String appIdKey = "MELVILIA_GAME_SDK_APPID";
  public static String appKeyKey = "MELVILIA_GAME_SDK_APPKEY";
  public static String weixinAppIdKey = "MELVILIA_GAME_WEIXIN_APPID";
  public static String weixinAppKeyKey = "MELVILIA_GAME_WEIXIN_APPKEY";
  public static String gameTypeKey = "MELVILIA_GAME_TYPE";
  public static String channelKey = "MELVILIA_CHANNEL";
}
