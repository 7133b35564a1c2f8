/*
 * Runs one multi-purpose MIDP form whose integer mode, fixed in the constructor, selects both the
 * items buildItems appends and the branch commandAction takes when OK or back is pressed. The
 * modes cover account registration, login by ID or nickname, resuming a stored login, messages and
 * friend requests, password and avatar changes, table lookup, table locking and joining, and the
 * two recharge paths (purchase by quantity or by SMS). buildItems must run after construction and
 * before the form is shown, because commandAction reads the text fields and choice groups that
 * buildItems creates for the same mode. On accepted input a branch writes this object's public
 * fields and MNGMIDlet's shared passport or static settings, then calls one of the two
 * communicators. Most branches end by putting a loading, error or menu state on the canvas and
 * switching the display back to it.
 */
package com.si.mng.framework.ui;

import com.si.mng.communication.mobile.CommunicatorHolder;
import com.si.mng.communication.mobile.MobileCommunicator;
import com.si.mng.framework.MNGMIDlet;
import com.si.mng.systemservices.rcforgmae.MNGPassport;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Mode values handled here are 0 to 6, 8, 11 to 15, 17 to 21; a mode with no branch builds only
 * the two commands and ignores presses.
 */
public final class AccountForm extends Form implements CommandListener {

    /**
     * Joined with an entry of smsNumbers to form the address passed to Connector.open in sendSms,
     * for example the prefix followed by the first number.
     */
    String smsPrefix = "sms://";
    PlatformCanvas canvas;
    private Command backCommand;
    private Command okCommand;
    private TextField nickNameField;
    private TextField passwordField;
    private TextField phoneField;
    private ChoiceGroup choices;
    private TextField oldPasswordField;
    private TextField newPasswordField;
    private TextField confirmPasswordField;
    private TextField idField;
    private TextField messageField;
    /**
     * Handles register, the three login calls, password change and profile change; friendService
     * below handles messages and friend additions.
     */
    private MobileCommunicator accountService;
    private MobileCommunicator friendService;
    /**
     * Order matters in mode 6: index 0 resumes from the stored record, while 1 and 2 pass 1 and 2
     * to showInputBox, the same numbers this form uses for ID and nickname login.
     */
    private String[] loginModes = {"继续上次登录", "ID登录", "昵称登录"};
    /**
     * Mode 3 treats index 1 as "also add as friend".
     */
    private String[] friendOptions = {"发送消息", "发送并加对方为好友"};
    private String[] genderOptions;
    /**
     * Read by both buildItems and commandAction, so they always agree on which fields exist.
     */
    private int mode;

    /**
     * The title is s and the mode is i; no items are added here, only the arrays and defaults that
     * buildItems and commandAction later read.
     */
    public AccountForm(PlatformCanvas pc, String s, int i) {
        super(s);
        payMethodNames = new String[]{"短信支付","Q币支付"};
        String[] as = {
            "50箱弹药(资费:1元)", "100箱弹药(资费:2元)"};
        pillPackages = as;
        genderOptions = (new String[]{
            "帅哥", "美女"});
        // Starting head index for the picker created in modes 0 and 5.
        avatarIndex = 1;
        // Same order as pillPackages, so the package picked in mode 18 selects the matching
        // number.
        smsNumbers = (new String[]{
            "106000001", "106000002"
        });
        smsKey = "YOUR_SMS_COMMAND";
        smsPrefix = "sms://";
        canvas = pc;
        setCommandListener(this);
        mode = i;
        // Two communicators are taken from the holder once and kept for the form's lifetime.
        accountService = CommunicatorHolder.getSharedCommunicator();
        friendService = CommunicatorHolder.getMobileCommunicator();
    }

    /**
     * Accepts 1 to 10 characters, as many as the ID field holds, whose value is in 1..0x773593ff.
     * The NUMERIC field still allows a minus sign: "-5" parses and then fails the lower bound.
     */
    private static boolean isValidId(String s) {
        // An empty string fails here before parsing is attempted.
        if (s.length() > 0 && s.length() < 11) {
            // A string Long.parseLong rejects, such as a lone "-", throws NumberFormatException
            // out of this method and out of commandAction.
            if (Long.parseLong(s) >= 1L && Long.parseLong(s) <= 0x773593ffL) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Accepts exactly 11 characters, each '0' to '9'; "12345678901" passes, while ten digits or a
     * '+' anywhere fails.
     */
    private static boolean isValidPhone(String s) {
        if (s.length() == 11) {
            int i = 0;
            do {
                if (i >= s.length()) {
                    return true;
                }
                if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                    break;
                }
                i++;
            } while (true);
        }
        return false;
    }

    /**
     * Checks a weighted length of 4 to 20 and then the allowed characters; a null string is
     * rejected outright.
     */
    private static boolean isValidNickname(String s) {
        if (s == null) {
            return false;
        }
        // non-ASCII characters count as two
        int i = 0;
        int j;
        for (j = 0; j < s.length(); j++) {
            // Example: "ab中" weighs 1 + 1 + 2 = 4 and passes the length check, while "abc" weighs
            // 3 and fails.
            if (s.charAt(j) > '\177') {
                i += 2;
            } else {
                i++;
            }
        }

        if (i < 4 || i > 20) {
            return false;
        }
        // must start with a letter or a non-ASCII character
        if (s.charAt(0) >= 0 && s.charAt(0) < 65
                || s.charAt(0) > 90 && s.charAt(0) < 97
                || s.charAt(0) > 122 && s.charAt(0) < 128) {
            return false;
        }
        j = 0;
        do {
            if (j >= s.length()) {
                return true;
            }
            // Each character must be an ASCII digit, an ASCII letter or above 127; "abc1" passes,
            // "ab_1" fails on '_'.
            if (s.charAt(j) >= 0 && s.charAt(j) <= 47
                    || s.charAt(j) >= ':' && s.charAt(j) <= '@'
                    || s.charAt(j) >= '[' && s.charAt(j) <= '`'
                    || s.charAt(j) >= '{' && s.charAt(j) <= '\177') {
                return false;
            }
            j++;
        } while (true);
    }

    /**
     * Takes 4 to 10 characters from the same set the nickname body allows: digits, ASCII letters,
     * or anything above 127.
     */
    private static boolean isValidPassword(String s) {
        if (s.length() > 3 && s.length() < 11) {
            int i = 0;
            do {
                if (i >= s.length()) {
                    return true;
                }
                if (s.charAt(i) >= 0 && s.charAt(i) <= '/'
                        || s.charAt(i) >= ':' && s.charAt(i) <= '@'
                        || s.charAt(i) >= '[' && s.charAt(i) <= '`'
                        || s.charAt(i) >= '{' && s.charAt(i) <= '\177') {
                    return false;
                }
                i++;
            } while (true);
        } else {
            return false;
        }
    }

    /**
     * Dispatches on mode; in most modes a command other than okCommand acts as back, since the
     * branches test only okCommand.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // The three checks run independently, so one press can trigger more than one error call;
        // the combined test below then sends nothing unless all three pass.
        if (mode == 0) {   // 注册账号
            if (command == okCommand) {
                String s = nickNameField.getString();
                if (!isValidNickname(s)) {
                    canvas.showError(0, "请输入4-20位，并以中、英文字符开头的昵称");
                    canvas.midlet.switchDisplayable(canvas);
                }
                if (!isValidPassword(passwordField.getString())) {
                    canvas.showError(19, "密码输入错误。" + 1);
                    canvas.midlet.switchDisplayable(canvas);
                }
                if (!isValidPhone(phoneField.getString())) {
                    canvas.showError(4, "电话号码输入错误。");
                    canvas.midlet.switchDisplayable(canvas);
                }
                if (isValidNickname(nickNameField.getString())
                        && isValidPassword(passwordField.getString())
                        && isValidPhone(phoneField.getString())) {
                    nickName = nickNameField.getString();
                    password = passwordField.getString();
                    phoneNumber = phoneField.getString();
                    // First gender choice stores 0, any other stores 1.
                    gender = (byte) (choices.getSelectedIndex() != 0 ? 1 : 0);
                    avatarIndex = avatarPicker.headIndex;
                    // Registration replaces the stored passport with a new one built from the
                    // entered values before the request goes out.
                    MNGPassport passport = new MNGPassport();
                    passport.nickname = nickName;
                    passport.password = password;
                    passport.userName = phoneNumber;
                    passport.gender = gender;
                    passport.avatarIndex = avatarIndex;
                    MNGMIDlet.setMyPassport(passport);
                    accountService.register(nickName, password, phoneNumber, gender, avatarIndex, MNGMIDlet.uin);
                    // Runs after headIndex has been read, since the picker's images are no longer
                    // needed once the index is copied.
                    avatarPicker.releaseImages();
                    canvas.showLoading("账号注册中...");
                    canvas.midlet.switchDisplayable(canvas);
                }
                return;
            }
            if (command == backCommand) {
                canvas.showLoginMenu();
                canvas.midlet.switchDisplayable(canvas);
            }
            return;
        }
        if (mode == 1) {
            if (command == okCommand) {
                if (!isValidId(idField.getString())) {
                    canvas.showError(10, "ID号码输入错误。");
                    canvas.midlet.switchDisplayable(canvas);
                }
                if (!isValidPassword(passwordField.getString())) {
                    canvas.showError(19, "密码输入错误。");
                    canvas.midlet.switchDisplayable(canvas);
                }
                if (isValidId(idField.getString())
                        && isValidPassword(passwordField.getString())) {
                    // Index 0 is "yes"; buildItems preselects index 1, so saving stays off unless
                    // the user changes it.
                    MNGMIDlet.toSave = choices.isSelected(0);
                    // Parsing is reached only after isValidId accepted the same string.
                    playerId = Long.parseLong(idField.getString());
                    password = passwordField.getString();
                    gameId = MNGMIDlet.gameID;
                    // The existing passport is updated in place and stored back, keeping its other
                    // fields.
                    MNGPassport passport = MNGMIDlet.getMyPassport();
                    passport.accountId = playerId;
                    passport.password = password;
                    MNGMIDlet.setMyPassport(passport);
                    accountService.loginById(playerId, password, gameId, MNGMIDlet.uin);
                    canvas.showLoading("账号登录中...");
                    canvas.midlet.switchDisplayable(canvas);
                }
                return;
            }
            // Any command other than OK returns to the login menu.
            canvas.showLoginMenu();
            canvas.midlet.switchDisplayable(canvas);
            return;
        }
        if (mode == 2) {
            if (command == okCommand) {
                if (!isValidNickname(nickNameField.getString())) {
                    canvas.showError(0, "请输入4-20位，并以中、英文字符开头的昵称");
                    canvas.midlet.switchDisplayable(canvas);
                }
                if (!isValidPassword(passwordField.getString())) {
                    canvas.showError(19, "密码输入错误。");
                    canvas.midlet.switchDisplayable(canvas);
                }
                if (isValidNickname(nickNameField.getString())
                        && isValidPassword(passwordField.getString())) {
                    MNGMIDlet.toSave = choices.isSelected(0);
                    nickName = nickNameField.getString();
                    password = passwordField.getString();
                    gameId = MNGMIDlet.gameID;
                    // Only the password is written into the passport here; the nickname goes into
                    // this form's field and the request.
                    MNGPassport passport = MNGMIDlet.getMyPassport();
                    passport.password = password;
                    MNGMIDlet.setMyPassport(passport);
                    accountService.loginByNickname(nickName, password, gameId, MNGMIDlet.uin);
                    canvas.showLoading("账号登录中...");
                    canvas.midlet.switchDisplayable(canvas);
                }
                return;
            }
            canvas.showLoginMenu();
            canvas.midlet.switchDisplayable(canvas);
            return;
        }
        // playerId and nickName are public fields a caller sets before showing the form; a
        // positive playerId picks the ID route, otherwise the nickname route.
        if (mode == 3) {
            if (command == okCommand) {
                if (playerId > 0L) {
                    friendService.sendMessageById(playerId, messageField.getString());
                    // The loading screen appears only when a friend addition is requested; a plain
                    // message just returns to the canvas.
                    if (choices.getSelectedIndex() == 1) {
                        friendService.addFriendById(playerId);
                        canvas.showLoading("加入好友中...");
                    }
                } else {
                    System.out.println((new StringBuffer()).append("nickName:").append(nickName).toString());
                    friendService.sendMessage(nickName, messageField.getString());
                    if (choices.getSelectedIndex() == 1) {
                        friendService.addFriend(nickName);
                        canvas.showLoading("加入好友中...");
                    }
                }
                canvas.midlet.switchDisplayable(canvas);
                return;
            } else {
                canvas.midlet.switchDisplayable(canvas);
                return;
            }
        } else if (mode == 4) {
            if (command == okCommand) {
                // All three fields must pass isValidPassword, which rejects empty input as well.
                if (!isValidPassword(oldPasswordField.getString())
                        || !isValidPassword(newPasswordField.getString())
                        || !isValidPassword(confirmPasswordField.getString())) {
                    canvas.showError(19, "密码输入错误。");
                    canvas.midlet.switchDisplayable(canvas);
                    return;
                }
                // The request is sent only when the new password and its confirmation match;
                // otherwise no branch runs and the form stays on screen.
                if (newPasswordField.getString().equals(confirmPasswordField.getString())) {
                    accountService.revisePassword(oldPasswordField.getString(), newPasswordField.getString());
                    // Kept in MNGMIDlet.revisePassword alongside the request that carries the same
                    // value.
                    MNGMIDlet.revisePassword = newPasswordField.getString();
                    canvas.showLoading("修改密码中...");
                    canvas.midlet.switchDisplayable(canvas);
                }
            } else {
                canvas.showMainMenu();
                canvas.midlet.switchDisplayable(canvas);
            }
            return;
        } else if (mode == 5) {
            if (command == okCommand) {
                // Sends the stored gender unchanged together with the newly picked head index.
                accountService.revisePassportData(MNGMIDlet.getMyPassport().gender, avatarPicker.headIndex);
                avatarPicker.releaseImages();
                canvas.showLoading("修改资料中...");
            }
            canvas.midlet.switchDisplayable(canvas);
            return;
        } else if (mode == 6) {
            if (command == okCommand) {
                if (choices.getSelectedIndex() != 0) {
                    if (choices.getSelectedIndex() == 1) {
                        canvas.showInputBox("登录平台：", 1);
                    } else {
                        canvas.showInputBox("登录平台：", 2);
                    }
                } else {
                    // The stored suffix decides the case: equal to uin logs in with the stored
                    // parts, empty means no saved record, anything else raises the mismatch error.
                    String s1 = canvas.passportStore.getSuffix();
                    if (s1.equals(MNGMIDlet.uin)) {
                        MNGPassport passport = MNGMIDlet.getMyPassport();
                        // The stored first part is parsed as the account ID, so a non-numeric
                        // value would throw here.
                        passport.accountId = Long.parseLong(canvas.passportStore.getFirstPart());
                        passport.password = canvas.passportStore.getSecondPart();
                        MNGMIDlet.setMyPassport(passport);
                        System.out.println("loadPassword");
                        accountService.loginById(passport.accountId, canvas.passportStore.getSecondPart(), MNGMIDlet.gameID, MNGMIDlet.uin);
                        canvas.showLoading("账号登录中...");
                    } else if (s1.equals("")) {
                        canvas.showError(11, "没有上次登录的记录。");
                    } else {
                        canvas.showError(25, "使用的QQ号不正确，请重新验证QQ号或用正确的游戏帐号登录。");
                    }
                    canvas.midlet.switchDisplayable(canvas);
                }
            } else {
                canvas.showLoginMenu();
                canvas.midlet.switchDisplayable(canvas);
            }
            return;
        } else if (mode == 8) {
            // Every command in this mode triggers the login with uin and gameID, back included.
            accountService.login(MNGMIDlet.uin, MNGMIDlet.gameID);
            canvas.showLoading("账号登录中...");
            canvas.midlet.switchDisplayable(canvas);
            return;
        } else if (mode == 17) {
            if (command == okCommand) {
                if (choices.getSelectedIndex() == 0) {
                    // Index 0 is the SMS option and needs both the open_SMS_Charging switch and
                    // the messaging classes at run time.
                    if (MNGMIDlet.open_SMS_Charging) {
                        // SMS charging needs the Wireless Messaging API
                        boolean flag = true;
                        try {
                            // Probing by name lets a device without the messaging API get an error
                            // message instead of reaching sendSms.
                            Class.forName("javax.wireless.messaging.TextMessage");
                        } catch (ClassNotFoundException classnotfoundexception) {
                            flag = false;
                        }
                        if (flag) {
                            // Passes 18, the mode whose branch here picks a package and sends the
                            // SMS.
                            canvas.showInputBox("短信支付", 18);
                        } else {
                            canvas.showError(23, "您的手机暂时不支持短信功能，请用QQ币充值方式充值。");
                            canvas.midlet.switchDisplayable(canvas);
                        }
                    } else {
                        canvas.showError(27, "游戏暂时不开放短信充值功能。");
                        canvas.midlet.switchDisplayable(canvas);
                    }
                } else if (choices.getSelectedIndex() == 1) {
                    if (MNGMIDlet.open_QQCoin_Charging) {
                        // Passes 11, the mode whose branch here reads a quantity and calls
                        // buyQQGood.
                        canvas.showInputBox("Q币支付", 11);
                    } else {
                        canvas.showError(26, "游戏暂时不开放Q币充值功能。");
                        canvas.midlet.switchDisplayable(canvas);
                    }
                }
                return;
            } else {
                canvas.midlet.switchDisplayable(canvas);
            }
            return;
        } else if (mode == 11) {
            // OK with an empty quantity buys nothing and, like back, returns to the canvas.
            if (command == okCommand && idField.getString().length() > 0) {
                // The network is stopped before the purchase is started.
                MNGMIDlet.stopNet();
                String s2 = MNGMIDlet.getLinkid();
                System.out.println((new StringBuffer()).append("linkedID:").append(s2).toString());
                // The field holds at most three characters.
                MNGMIDlet.buyQQGood(MNGMIDlet.pCanvas, s2, 10, Integer.parseInt(idField.getString()));
            } else {
                canvas.midlet.switchDisplayable(canvas);
            }
            return;
        } else if (mode == 18) {
            if (command == okCommand) {
                final boolean flag1;
                // Payload is smsKey, '#', then uin; a key "K" with uin "123" gives "K#123".
                final String smsContent = (new StringBuffer()).append(smsKey).append("#").append(MNGMIDlet.uin).toString();
                String s3 = null;
                // Index 0 sends to the first number; any other selection sends to the second.
                if (choices.getSelectedIndex() == 0) {
                    s3 = (new StringBuffer()).append(smsPrefix).append(smsNumbers[0]).toString();
                } else {
                    s3 = (new StringBuffer()).append(smsPrefix).append(smsNumbers[1]).toString();
                }
                // The send result picks the follow-up screen: mode 19 on success, mode 20 on
                // failure.
                flag1 = sendSms(smsContent, s3);
                if (flag1) {
                    canvas.showInputBox("充值结果", 19);
                } else {
                    canvas.showInputBox("充值结果", 20);
                }
            } else {
                canvas.midlet.switchDisplayable(canvas);
            }
            return;
        } else if (mode == 19 || mode == 20) {
            canvas.showLoginMenu();
            canvas.midlet.switchDisplayable(canvas);
            return;
        } else if (mode == 12) {
            if (command == okCommand) {
                // An ID, when given, adds by ID; otherwise the nickname is used, as in mode 3.
                if (idField.getString().length() > 0) {
                    // The ID field is NUMERIC, so a non-empty value is parsed as a long.
                    friendService.addFriendById(Long.parseLong(idField.getString()));
                } else {
                    friendService.addFriend(nickNameField.getString());
                }
                canvas.showLoading("加入好友中...");
            }
            canvas.midlet.switchDisplayable(canvas);
            return;
        } else if (mode == 13) {
            // OK with an empty table number finds nothing and, like back, returns to the canvas.
            if (command == okCommand && idField.getString().length() > 0) {
                int i1 = Integer.parseInt(idField.getString());
                // Moves the room list to the entered table number and clears the popup flag before
                // switching back.
                canvas.roomUi.gotoItem(i1);
                canvas.popupShown = false;
            }
            canvas.midlet.switchDisplayable(canvas);
            return;
        } else if (mode == 14) {
            if (command == okCommand) {
                // Stored in MNGMIDlet statics, which buildItems reads to prefill the next mode 14
                // form.
                MNGMIDlet.tablePassword = passwordField.getString();
                MNGMIDlet.lockTable = choices.isSelected(0);
                System.out.println("setP");
                System.out.println((new StringBuffer()).append("lock:").append(choices.isSelected(0)).toString());
            }
            canvas.midlet.switchDisplayable(canvas);
            return;
        } else if (mode == 15) {
            if (command == okCommand) {
                String s4 = passwordField.getString();
                // Joins the table currently selected in roomUi with the entered password; back
                // returns to the room menu instead.
                canvas.roomChannel.requestJoinTable(canvas.roomUi.getSelectedIndex(), s4);
                canvas.showLoading("进入桌子中...");
            } else {
                canvas.roomUi.enterRoomMenu();
            }
            canvas.midlet.switchDisplayable(canvas);
        } else if (mode == 21) {
            canvas.showLoginMenu();
            canvas.midlet.switchDisplayable(canvas);
        }
    }

    /**
     * Creates the commands and mode-specific items; fields not created for the current mode stay
     * null, and commandAction reads only those created for its mode.
     */
    public final void buildItems() {
        // Command types 4 and 2 are the MIDP OK and BACK types, both with priority 1.
        okCommand = new Command("确认", 4, 1);
        backCommand = new Command("返回", 2, 1);
        addCommand(okCommand);
        addCommand(backCommand);
        if (mode == 0) {
            nickNameField = new TextField("请输入昵称：(4－20位)", "", 20, TextField.ANY);
            passwordField = new TextField("请输入密码：(4－10位数字,英文字符)", "", 10, TextField.PASSWORD);
            phoneField = new TextField("请输入手机号码：", "", 11, TextField.PHONENUMBER);
            // Type 1 is Choice.EXCLUSIVE, so exactly one option is selected; mode 0 reads it by
            // index.
            choices = new ChoiceGroup("请选择性别：", 1, genderOptions, null);
            avatarPicker = new HeadSelectorItem(avatarIndex);
            append(nickNameField);
            append(passwordField);
            append(phoneField);
            append(choices);
            append(avatarPicker);
        } else if (mode == 1) {
            // Size 10 matches the 10-character limit isValidId enforces.
            idField = new TextField("请输入ID：(4－10位)", "", 10, TextField.NUMERIC);
            passwordField = new TextField("请输入密码：(4－10位数字,英文字符)", "", 10, TextField.PASSWORD);
            String[] as = {"是", "否"};
            choices = new ChoiceGroup("是否记录账户资料以便下次登录", 1, as, null);
            // Defaults to "no" so the account is not saved unless chosen.
            choices.setSelectedIndex(1, true);
            append(idField);
            append(passwordField);
            append(choices);
        } else if (mode == 2) {
            nickNameField = new TextField("请输入昵称：(4－20位)", "", 20, TextField.ANY);
            passwordField = new TextField("请输入密码：(4－10位数字,英文字符)", "", 10, TextField.PASSWORD);
            String[] as1 = {"是", "否"};
            choices = new ChoiceGroup("是否记录账户资料以便下次登录", 1, as1, null);
            choices.setSelectedIndex(1, true);
            append(nickNameField);
            append(passwordField);
            append(choices);
        } else if (mode == 3) {
            // Messages are capped at 150 characters by the field.
            messageField = new TextField("请输入消息：", "", 150, TextField.ANY);
            choices = new ChoiceGroup("：", 1, friendOptions, null);
            append(messageField);
            append(choices);
        } else if (mode == 4) {
            oldPasswordField = new TextField("旧密码：", "", 10, TextField.PASSWORD);
            newPasswordField = new TextField("新密码(4－10位)：", "", 10, TextField.PASSWORD);
            confirmPasswordField = new TextField("确认新密码(4－10位)：", "", 10, TextField.PASSWORD);
            append(oldPasswordField);
            append(newPasswordField);
            append(confirmPasswordField);
        } else if (mode == 5) {
            avatarPicker = new HeadSelectorItem(avatarIndex);
            append(avatarPicker);
        } else if (mode == 6) {
            choices = new ChoiceGroup("请选择登录方式：", 1, loginModes, null);
            append(choices);
        } else if (mode == 8) {
            // Shows the current passport's ID, nickname, password and phone as plain strings; the
            // form has no input fields in this mode.
            MNGPassport passport = MNGMIDlet.getMyPassport();
            append((new StringBuffer()).append("ID号码:").append(passport.accountId).toString());
            append((new StringBuffer()).append("昵称:").append(passport.nickname).toString());
            append((new StringBuffer()).append("密码:").append(passport.password).toString());
            append((new StringBuffer()).append("手机号码:").append(passport.userName).toString());
        } else if (mode == 17) {
            // Index 0 must stay the SMS option and index 1 the other one, since mode 17 dispatches
            // on these indices.
            choices = new ChoiceGroup("您可以选择一下两种充值方式：", 1, payMethodNames, null);
            append(choices);
        } else if (mode == 18) {
            // Order must match smsNumbers, which mode 18 indexes by the same selection.
            choices = new ChoiceGroup("请选择充值弹药的数量：", 1, pillPackages, null);
            append(choices);
            append("尊敬的客户，本次充值将为你帐户增加游戏弹药。按下“确认”后系统将会为你发送充值信息，稍后您会收到一条确认信息，请回复确认信息完成本次充值。谢谢合作！");
        } else if (mode == 19) {
            append("充值短信发送成功，系统稍后将会为您的帐户增加相应的弹药。");
        } else if (mode == 20) {
            append("充值短信发送失败，请重新再试。");
        } else if (mode == 11) {
            append("价格：1 Q币/50 箱弹药");
            // Three NUMERIC characters cap the quantity at 999.
            idField = new TextField("购买数量：", "", 3, TextField.NUMERIC);
            append(idField);
        } else if (mode == 12) {
            idField = new TextField("请输入好友的ID：(4－10位)", "", 10, TextField.NUMERIC);
            nickNameField = new TextField("请输入好友的昵称：(4－20位)", "", 20, TextField.ANY);
            append("你可以通过输入ID或昵称添加好友：");
            append(idField);
            append(nickNameField);
        } else if (mode == 13) {
            idField = new TextField("请输入要查找的桌号(1-3位)：", "", 3, TextField.NUMERIC);
            append(idField);
        } else if (mode == 14) {
            // Prefilled from MNGMIDlet.tablePassword so the current table password is visible and
            // editable.
            passwordField = new TextField("请输入要设置的密码(1-6位)：", MNGMIDlet.tablePassword, 6, TextField.NUMERIC);
            append(passwordField);
            String[] as2 = {"是", "否"};
            choices = new ChoiceGroup("每次第一个进入房间时，是否琐桌子？", 1, as2, null);
            // Preselects the option matching the current lockTable value.
            if (MNGMIDlet.lockTable) {
                choices.setSelectedIndex(0, true);
            } else {
                choices.setSelectedIndex(1, true);
            }
            append(choices);
        } else if (mode == 15) {
            passwordField = new TextField("请输入要设置的密码(1-6位)：", "", 6, TextField.NUMERIC);
            append(passwordField);
        } else if (mode == 21) {
            // Mode 21 shows the bound account's nickname, password and phone, each on its own
            // line.
            append("您的QQ号所绑定的帐号是:\r\n");
            append("昵称：\r\n");
            append((new StringBuffer()).append(MNGMIDlet.getMyPassport().nickname).append("\r\n").toString());
            append("密码：\r\n");
            append((new StringBuffer()).append(MNGMIDlet.getMyPassport().password).append("\r\n").toString());
            append("手机号码：\r\n");
            append((new StringBuffer()).append(MNGMIDlet.getMyPassport().userName).append("\r\n").toString());
        }
    }

    /**
     * Opens a MessageConnection to sendTo, sends smsContent as a text message and closes; any
     * exception shows an error and returns false, so true means send completed without throwing.
     */
    private synchronized boolean sendSms(String smsContent, String sendTo) {
        boolean flag = false;
        try {
            MessageConnection messageconnection = (MessageConnection) Connector.open(sendTo);
            // "text" is the MessageConnection text-message type, which is why the cast to
            // TextMessage holds.
            TextMessage textmessage = (TextMessage) messageconnection.newMessage("text");
            textmessage.setPayloadText(smsContent);
            messageconnection.send(textmessage);
            messageconnection.close();
            flag = true;
        } catch (Exception exception) {
            System.out.println("Error:send msg.");
            canvas.showError(24, "短信功能充值发生异常，请重新再试。");
        }
        return flag;
    }
    /**
     * Created by buildItems in modes 0 and 5; commandAction reads headIndex from it and then
     * releases its images.
     */
    public HeadSelectorItem avatarPicker;
    public byte gender;
    public int avatarIndex;
    public String password;
    public String nickName;
    public String phoneNumber;
    /**
     * Set by mode 1 from the ID field, or by a caller before a mode 3 form so messages go by ID.
     */
    public long playerId;
    public long gameId;
    /**
     * This array and the three below are filled in the constructor and read by modes 17 and 18.
     */
    private String[] payMethodNames;
    private String[] pillPackages;
    private String[] smsNumbers;
    private String smsKey;
}
