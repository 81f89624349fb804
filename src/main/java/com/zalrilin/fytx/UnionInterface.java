/*
 * The platform SDK wrapper that UnionCommon forwards the game's calls to; ZALRILINInterface
 * implements it for the channel SDK.
 */
package com.zalrilin.fytx;

/**
 * Declares every call the game and the channel SDK exchange: login, registration, windows, user
 * centre, recharge, nickname, level, heartbeat and exit. cardRecharge has two forms, and the
 * longer one adds a card number, Ps and link id. The instance in use is the one fytx2.onCreate
 * passes to UnionCommon.setUnionInterface.
 */
public interface UnionInterface {
	public void openLogin();
	public void closeLogin();
	public void openWindows(int windowsID);
	public void openRecharge(String info);
	public void openUserCenter();
	public void receiveMsg(String message);
	public String getNickName();
	public String conveyText(String content);
	public void updateNickName(String playerName, int type);
	public void initSDK();
	public void GameExit();
	public void failLogin(int sign, String message);
	public void cardRecharge(int id, byte type, int amount);
	public void cardRecharge(int id, byte type, int amount, String cardNum, String Ps, String linkId);
	public void reqLogin(String userid, String password);
	public void rechargeReceive(boolean cardresult, String message);
	public void takeHeartbeat(int state, String result);
	public void reqRegist(String userid, String password);
	public void ServerLogin(int serverListId);
	public void updateLevel(short level);
}
