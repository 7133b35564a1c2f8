package com.si.mng.frontend;

public final class UserInfo {
    public String nickname;
    public String remark;
    public int rank;

    public int status;

    public UserInfo() {
        nickname = "";
        status = -1;
        remark = "";
        rank = -1;
    }
}
