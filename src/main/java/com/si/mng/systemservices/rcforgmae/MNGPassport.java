package com.si.mng.systemservices.rcforgmae;

import java.util.Date;

public class MNGPassport {
  public int channel;
  public String userName;
  public String nickname;
  public String password;
  public String token;
  public long sessionId;
  public Date loginTime;
  public long userId;
  public int level;
  public int sex;
  public byte flag;
  public int score;
  /**
   * lastUpdate starts at -100, not 0. The other fields start at zero or null.
   */
  public long lastUpdate = -100;

  public MNGPassport() {}

}
