package com.si.mng.systemservices.rcforgmae;

import java.util.Date;

public class MNGPassport {
  public int tableId;
  public String userName;
  public String password;
  public String nickname;
  public String onlineState;
  public long sessionId;
  public Date loginTime;
  public long gameId;
  public int avatarIndex;
  public int roomId;
  public byte gender;
  public int score;
  /**
   * accountId starts at -100, not 0. The other fields start at zero or null.
   */
  public long accountId = -100;

  public MNGPassport() {}

}
