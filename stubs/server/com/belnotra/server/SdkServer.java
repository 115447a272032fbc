/*
 * A stand-in for the SDK's server (not part of the SDK), used by the tests and the example start: an
 * HTTP server on loopback (the JDK's com.sun.net.httpserver) that keeps everything in memory and
 * answers every path of com.belnotra.sysdk.http.ApiService as BaseResp JSON, the data being the SDK's
 * own entity classes. Answers come from the state held here: the accounts registered, the SMS codes
 * sent, the orders made and the settings a test set; reset() clears them all.
 * Billing answers "unpaid": an order stays unpaid, and coins stay as they are, until a test calls
 * markPaid(orderId) or creditCoins(username, n). Signs are not checked.
 */
package com.belnotra.server;

import com.belnotra.sysdk.entity.*;
import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.io.IOException;
import java.math.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.nio.charset.StandardCharsets.UTF_8;

public class SdkServer {

    /** How doInit answers: normally, with HTTP 500, with code 0, or with a body that is not JSON. */
    public static final int INIT_OK = 0, INIT_HTTP_500 = 1, INIT_REFUSED = 2, INIT_BROKEN = 3;
    /** PayDialogActivity's PAY_TYPE_PLAT_COIN */
    private static final int PAY_TYPE_PLAT_COIN = 10;
    private static final int ACTIVITY_PAGE_SIZE = 10;
    private static final String GAME_NAME = "示例游戏";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final JsonObject DONE = new JsonObject();
    private static final String DEFAULT_INIT = "{under_age_game_duration:1,duration_limit_pram:{game_end:'21:00'},"
            + "duration_limit_note:'根据国家规定，未成年人仅可在周五、周六、周日和法定节假日每日20时至21时进行游戏。',"
            + "recharge_limit_note:'根据国家规定，未满8周岁的用户不能充值；8至16周岁单次充值不超过50元，每月不超过200元；16至18周岁单次充值不超过100元，每月不超过400元。',"
            + "kf_qq:'800800800',kf_phone:'400-800-8000'}";

    // ---- settings a test may change; reset() restores them

    /** The doInit data; null agreement, privacy and box URLs are answered with this server's own pages. */
    public volatile InitEntity init;
    /** One of INIT_OK, INIT_HTTP_500, INIT_REFUSED, INIT_BROKEN. */
    public volatile int initFailure;
    /** When set, a right login (login, authLogin) is refused with code 2 and this HTML. */
    public volatile String loginNotice;
    /** Newest first; is_read is set per account. */
    public final List<ActivityEntity> activities = new CopyOnWriteArrayList<>();
    /** SmallUserInfoEntity.notice_info2 */
    public final List<NoticeEntity> notices2 = new CopyOnWriteArrayList<>();
    public volatile int currentIntegral;
    public final List<TaskItemEntity> tasks = new CopyOnWriteArrayList<>();
    public volatile PurchaseCard purchaseCard;
    public final List<Voucher> vouchers = new CopyOnWriteArrayList<>();
    public final List<SMCEntity> cards = new CopyOnWriteArrayList<>();
    /** The other pay types are always offered. */
    public volatile boolean payWechat, payAliQr;
    /** UserInfo.activity_info; null sends none. */
    public volatile UserInfo.ActivityInfo userActivityInfo;
    /** Logs each request in one line to stdout; reset() leaves it. */
    public volatile boolean log;

    // ---- state

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<Map<String, String>> roleReports = new ArrayList<>();
    private final List<String> payErrors = new ArrayList<>();
    private final List<Request> requests = new ArrayList<>();
    private long nextUid, nextAppUid, nextOrder;
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private int port;

    public SdkServer() {
        reset();
    }

    /** Clears all state and puts every setting back to its default; a running server keeps running. */
    public synchronized void reset() {
        for (Map<?, ?> m : List.of(accounts, smsCodes, orders)) {
            m.clear();
        }
        for (List<?> l : List.of(roleReports, payErrors, requests, activities, notices2, tasks, vouchers, cards)) {
            l.clear();
        }
        nextUid = 100001;
        nextAppUid = 500001;
        nextOrder = 1;
        init = GSON.fromJson(DEFAULT_INIT, InitEntity.class);
        initFailure = INIT_OK;
        loginNotice = null;
        currentIntegral = 0;
        purchaseCard = new PurchaseCard();
        payWechat = payAliQr = true;
        userActivityInfo = null;
    }

    // ---- start and stop

    /** Starts on the given loopback port; 0 takes any free port. The state is kept across restarts. */
    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        // not on the dispatcher thread: stop() joins it while holding the lock that handle() waits for
        server.setExecutor(r -> {
            Thread t = new Thread(r, "SdkServer");
            t.setDaemon(true);
            t.start();
        });
        server.start();
        this.port = server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public synchronized void restart() throws IOException {
        stop();
        start(port);
    }

    /** What the SDK's base URL setting takes. */
    public synchronized String baseUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    // ---- what a test reads or changes

    /** Makes an account as usernameRegister does, without a request. */
    public synchronized Account createAccount(String username, String password) {
        if (byName(username) != null) {
            throw new IllegalArgumentException("账号已存在: " + username);
        }
        return newAccount(username, password, null);
    }

    public synchronized Account account(String username) {
        return byName(username);
    }

    /** The code last sent to this mobile and not yet used, or null. */
    public synchronized String lastSmsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    public synchronized List<Order> orders() {
        return new ArrayList<>(orders.values());
    }

    /** A paid recharge adds its amount to the coins, and its money-saving card the card and its first coins. */
    public synchronized void markPaid(String orderId) {
        Order o = Objects.requireNonNull(orders.get(orderId), "no order");
        Account a = accounts.get(o.uid);
        if (!o.paid && a != null && o.recharge) {
            a.coins = a.coins.add(o.amount);
            SMCEntity card = card(o.cardId);
            if (card != null) {
                a.cardId = card.getId();
                a.coins = a.coins.add(BigDecimal.valueOf(card.getFirst_send_currency()));
            }
        }
        o.paid = true;
    }

    public synchronized void creditCoins(String username, double n) {
        Account a = Objects.requireNonNull(byName(username), "no account");
        a.coins = a.coins.add(BigDecimal.valueOf(n));
    }

    /** The fields of each submitRoleInfo (at REPORT_DATA). */
    public synchronized List<Map<String, String>> roleReports() {
        return new ArrayList<>(roleReports);
    }

    public synchronized List<String> payErrors() {
        return new ArrayList<>(payErrors);
    }

    /** How often an account called "reportOffline", "onlineDuration" or "reportPlayTask". */
    public synchronized int calls(String username, String path) {
        Account a = byName(username);
        return a == null ? 0 : a.calls.getOrDefault(path, 0);
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    public static class Account {
        public final String uid;
        public String username, password, mobile;
        /** realNameStatus: 0 verified, 1 pending, 2 failed, -1 none */
        public int realNameStatus = -1, hasPassword = 1;
        public BigDecimal coins = BigDecimal.ZERO;
        /** the money-saving card bought, or null */
        public String cardId;
        /** SmallUserInfoEntity.everyday_duration / game_duration */
        public int playedTodaySeconds, playedTotalSeconds;
        public final Set<String> tokens = new LinkedHashSet<>();
        public final List<SmallAccount> smallAccounts = new ArrayList<>();
        /** the activity ids read */
        public final Set<String> readIds = new HashSet<>();
        public final Map<String, Integer> calls = new HashMap<>();

        Account(String uid) {
            this.uid = uid;
        }

        /** The token of the last login, or null. */
        public String lastToken() {
            return tokens.stream().reduce((x, y) -> y).orElse(null);
        }
    }

    /** Sent as SmallUsername. */
    public static class SmallAccount {
        public final String app_uid, nick_name;
        /** epoch seconds */
        public final transient long createdAt = now();

        SmallAccount(String appUid, String nickName) {
            app_uid = appUid;
            nick_name = nickName;
        }
    }

    public static class Order {
        public String orderId, uid, productName, cardId, voucherId;
        public BigDecimal amount;
        public int payType;
        /** epoch seconds */
        public long addTime = now();
        /** recharge: a platform-coin recharge, not a game's order */
        public boolean recharge, paid;
    }

    /** A request as received: path without the leading slash, fields in order, repeats kept. */
    public static class Request {
        public final String method, path;
        public final Map<String, List<String>> fields = new LinkedHashMap<>();

        Request(String method, String path) {
            this.method = method;
            this.path = path;
        }

        /** The first value of a field, or "" when absent. */
        public String field(String name) {
            return fields.getOrDefault(name, List.of("")).get(0);
        }

        void parse(String form) {
            for (String pair : Objects.toString(form, "").split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty()) {
                    fields.computeIfAbsent(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8), k -> new ArrayList<>())
                            .add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
                }
            }
        }
    }

    // ---- the HTTP side

    /** An answer other than a success's data (answer() throws it), its content type following from the body. */
    private static class Reply extends RuntimeException {
        final int status;
        final String body;

        Reply(int status, String body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            Request r = new Request(ex.getRequestMethod(), ex.getRequestURI().getPath().replaceFirst("^/+", ""));
            Reply reply;
            try {
                r.parse(ex.getRequestURI().getRawQuery());
                r.parse(new String(ex.getRequestBody().readAllBytes(), UTF_8));
                synchronized (this) {
                    requests.add(r);
                    reply = json(1, "成功", answer(r), null);
                }
            } catch (Reply other) {
                reply = other;
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = new Reply(500, "server error: " + e);
            }
            if (log) {
                System.out.println("[SdkServer] " + r.method + " /" + r.path + " " + r.fields + " -> " + reply.status + " " + reply.body);
            }
            byte[] bytes = reply.body.getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", (reply.body.startsWith("{") ? "application/json"
                    : reply.body.startsWith("<") ? "text/html" : "text/plain") + "; charset=utf-8");
            ex.sendResponseHeaders(reply.status, bytes.length);
            ex.getResponseBody().write(bytes);
        }
    }

    private static Reply json(int code, String msg, Object data, String callbackmsg) {
        return new Reply(200, GSON.toJson(new BaseResp<>(code, msg, data, callbackmsg)));
    }

    private static void check(boolean ok, String msg) {
        if (!ok) {
            throw json(0, msg, null, null);
        }
    }

    /** A refusal of gameToPay, which also carries callbackmsg. */
    private static void checkPay(boolean ok, String msg) {
        if (!ok) {
            throw json(0, msg, null, msg);
        }
    }

    private static Reply page(String title, String body) {
        return new Reply(200, "<html><title>" + title + "</title><h3>" + title + "</h3>" + body + "</html>");
    }

    // ---- the calls

    /** The data of a success; any other answer is thrown. */
    private Object answer(Request r) {
        Account a;
        Order o;
        String mobile = r.field("mobile"), password = r.field("password");
        switch (r.path) {
        case "doInit": {
            if (initFailure == INIT_HTTP_500) {
                throw new Reply(500, "服务器错误");
            }
            if (initFailure == INIT_BROKEN) {
                throw new Reply(200, "<html>502 Bad Gateway</html>");
            }
            check(initFailure != INIT_REFUSED, "初始化失败");
            JsonObject d = GSON.toJsonTree(init).getAsJsonObject();
            for (String[] u : new String[][]{{"user_agreement_url", "userAgreement"}, {"privacy_url", "privacy"}, {"box_url", "box"}}) {
                if (!d.has(u[0])) {
                    d.addProperty(u[0], baseUrl() + u[1]);
                }
            }
            if (!activities.isEmpty() && !d.has("activity_info")) {
                d.add("activity_info", GSON.toJsonTree(new InitEntity.ActivityInfo(activities.get(0).getId())));
            }
            return d;
        }
        case "aMap":
            return new MapEntity(baseUrl() + "h5pay", baseUrl() + "payQuery", baseUrl() + "reportData");
        case "reportData": {
            Map<String, String> report = new LinkedHashMap<>();
            r.fields.forEach((k, v) -> report.put(k, v.get(0)));
            roleReports.add(report);
            return DONE;
        }
        case "payQuery":
            o = orders.get(r.field("orderID"));
            check(o != null, "订单不存在");
            return new WXPayQueryEntity(o.paid ? 1 : 0, payPageUrl(o));
        case "usernameRegister": {
            String username = r.field("username");
            check(byName(username) == null, "账号已存在");
            return signIn(newAccount(username, password, null));
        }
        case "oneKeyRegister": {
            String username;
            do {
                username = String.format("mw%06d", random.nextInt(1000000));
            } while (byName(username) != null);
            return signIn(newAccount(username, password, null));
        }
        case "mobileRegister":
            check(codeMatches(r), "验证码错误");
            check(byMobile(mobile) == null && byName(mobile) == null, "该手机号已注册");
            smsCodes.remove(mobile);
            return signIn(newAccount(mobile, password, mobile));
        case "login":
            a = byName(r.field("username"));
            check(a != null && password.equals(a.password), "账号或密码错误");
            return loginAnswer(a);
        case "authLogin":
            return loginAnswer(signedIn(r));
        case "sendSms": {
            String type = r.field("type");
            check(!type.equals("1") || byMobile(mobile) == null && byName(mobile) == null, "该手机号已注册");
            check(!type.equals("2") || byMobile(mobile) == null, "该手机号已被绑定");
            check(!type.equals("4") || byMobile(mobile) != null, "该手机号未绑定账号");
            // The code is only kept here, for lastSmsCode and the checks that follow; no text
            // message is sent to the phone, unlike a real SMS service.
            smsCodes.put(mobile, String.format("%06d", random.nextInt(1000000)));
            return DONE;
        }
        case "recoverPwd":
            check(codeMatches(r), "验证码错误");
            a = byMobile(mobile);
            check(a != null, "该手机号未绑定账号");
            return newPassword(a, r);
        case "bindMobile": {
            a = signedIn(r);
            check(codeMatches(r), "验证码错误");
            Account holder = byMobile(mobile);
            check(holder == null || holder == a, "该手机号已被绑定");
            smsCodes.remove(mobile);
            a.mobile = mobile;
            return DONE;
        }
        case "verifyMobile":
            check(mobile.equals(signedIn(r).mobile), "手机号与绑定的手机号不一致");
            check(codeMatches(r), "验证码错误");
            smsCodes.remove(mobile);
            return DONE;
        case "modifyPwd":
            a = signedIn(r);
            check(r.field("old_password").equals(a.password), "原密码错误");
            a.password = password;
            return DONE;
        case "setPwdByMobile":
            a = signedIn(r);
            check(mobile.equals(a.mobile), "手机号与绑定的手机号不一致");
            check(codeMatches(r), "验证码错误");
            return newPassword(a, r);
        case "realName":
            // Any signed-in request is marked verified (0) at once, and the submitted identity
            // fields are never read. This stub never sets 1 (pending) or 2 (failed), though the
            // real check can give either.
            signedIn(r).realNameStatus = 0;
            return DONE;
        case "cancelAccount":
            accounts.remove(signedIn(r).uid);
            return DONE;
        case "addSmallUsername": {
            a = user(r);
            a.smallAccounts.add(new SmallAccount(String.valueOf(nextAppUid++), r.field("nick_name")));
            return a.smallAccounts;
        }
        case "getSmallUsernameList":
            return signedIn(r).smallAccounts;
        case "smallUsernameLogin": {
            Account me = signedIn(r);
            SmallAccount s = me.smallAccounts.stream().filter(x -> x.app_uid.equals(r.field("app_uid"))).findFirst().orElse(null);
            check(s != null, "小号不存在");
            int unread = (int) activities.stream().filter(x -> !me.readIds.contains(x.getId())).count();
            return new SmallUserInfoEntity(me.uid, me.username, s.app_uid, me.mobile == null ? "" : me.mobile, r.field("token"),
                    me.coins.intValue(), "0", unread, me.playedTodaySeconds, newSecret().substring(0, 16),
                    String.valueOf(s.createdAt), null, notices2, null, me.playedTotalSeconds);
        }
        case "reportOffline":
        case "onlineDuration":
        case "reportPlayTask":
            signedIn(r).calls.merge(r.path, 1, Integer::sum);
            return DONE;
        case "submitPayErrorMsg":
            payErrors.add(r.field("msg"));
            return DONE;
        case "getActivityList": {
            Account me = accounts.get(r.field("uid"));
            BigDecimal n = num(r.field("page"));
            int page = n == null ? 1 : n.intValue();
            JsonArray rows = new JsonArray();
            activities.stream().skip(Math.max(0, (page - 1) * ACTIVITY_PAGE_SIZE)).limit(ACTIVITY_PAGE_SIZE)
                    .forEach(x -> rows.add(activityJson(x, me)));
            JsonObject d = new JsonObject();
            d.add(page <= 1 ? "top" : "list", rows);
            d.addProperty("is_new_id", Objects.toString(newestUnread(me), ""));
            return d;
        }
        case "getActivityDetail":
            return activityJson(activities.stream().filter(x -> x.getId().equals(r.field("activity_id"))).findFirst()
                    .orElseThrow(() -> json(0, "活动不存在", null, null)), accounts.get(r.field("uid")));
        case "readActivity":
            user(r).readIds.add(r.field("target_id"));
            return DONE;
        case "getNewRedPoint":
            return new RedPointNewEntity(newestUnread(user(r)));
        case "getTaskList":
            signedIn(r);
            return new TaskListEntity(currentIntegral, tasks, purchaseCard);
        case "refreshPlatCoin":
            return user(r).coins.intValue();
        case "refreshPlatCoinNum":
            return Map.of("money", user(r).coins);
        case "getDenominationList":
            return List.of(6, 30, 68, 128, 328, 648);
        case "getGameVoucherList":
            signedIn(r);
            return vouchers;
        case "payInit":
            a = signedIn(r);
            return new PayInitEntity(a.coins.floatValue(), vouchers, (int) vouchers.stream().filter(Voucher::isUse).count(),
                    true, payWechat, true, true, payAliQr, a.cardId != null, cards);
        case "getPayList": {
            String uid = signedIn(r).uid;
            List<PayRecordEntity> list = new ArrayList<>();
            orders.values().stream().filter(x -> x.uid.equals(uid)).forEach(x ->
                    list.add(0, new PayRecordEntity(x.orderId, x.productName, x.amount.floatValue(), x.paid ? 1 : 0, x.addTime)));
            return list;
        }
        case "platCoinRecharge": {
            a = signedIn(r);
            BigDecimal amount = num(r.field("amount"));
            String cardId = r.field("card_id");
            SMCEntity card = card(cardId);
            check(cardId.isEmpty() || card != null, "储值卡不存在");
            String name = card != null ? card.getGoods_name() : "平台币" + amount.stripTrailingZeros().toPlainString();
            o = newOrder(true, a, r, amount, 0, name);
            return new PayResultEntity(o.orderId, payPageUrl(o));
        }
        case "gameToPay": {
            // platform coin is taken at once; any other pay type answers the pay page and stays unpaid
            a = accounts.get(r.field("uid"));
            checkPay(a != null, "用户不存在");
            BigDecimal amount = num(r.field("amount"));
            checkPay(amount != null && amount.signum() >= 0, "订单金额错误");
            int payType = Integer.parseInt(r.field("payType"));
            boolean coin = payType == PAY_TYPE_PLAT_COIN;
            checkPay(!coin || a.coins.compareTo(amount) >= 0, "平台币不足");
            o = newOrder(false, a, r, amount, payType, r.field("productNAME"));
            if (coin) {
                a.coins = a.coins.subtract(amount);
                o.paid = true;
            }
            return new PayResultEntity(o.orderId, coin ? null : payPageUrl(o));
        }
        case "payPage":
            o = orders.get(r.field("order"));
            if (o == null) {
                throw new Reply(404, "<html>订单不存在</html>");
            }
            throw page("订单支付", "<p>" + o.orderId + " " + o.productName + " ¥" + o.amount.toPlainString() + "</p><p>状态："
                    + (o.paid ? "已支付" : "未支付") + "</p><script>function getPayStatus(){fetch('/payQuery',{method:'POST',"
                    + "headers:{'Content-Type':'application/x-www-form-urlencoded'},body:'orderID=" + o.orderId + "'})"
                    + ".then(x=>x.json()).then(x=>{if(x.code==1&&x.data.order_status==1&&window.Android)Android.closePay(false,'',1);});}</script>");
        case "h5pay":
            // This page only shows the uid and payParams with a close button, and no payment can
            // be made from it, unlike a real pay centre. An order leaves "unpaid" only through
            // markPaid or a platform-coin gameToPay.
            throw page("支付中心", "<p>账号：" + r.field("uid") + "</p><p>" + r.field("payParams") + "</p>"
                    + "<button onclick=\"if(window.Android){Android.closePay(true,'用户取消');}\">关闭</button>");
        default:
            String title = Map.of("userAgreement", "用户协议", "privacy", "隐私政策", "box", "游戏盒子").get(r.path);
            throw title == null ? new Reply(404, "no such path: /" + r.path)
                    : page(title, "<p>" + GAME_NAME + " " + title + "（测试服务器）。</p>");
        }
    }

    // ---- helpers

    private Account newAccount(String username, String password, String mobile) {
        Account a = new Account(String.valueOf(nextUid++));
        a.username = username;
        a.password = password;
        a.mobile = mobile;
        accounts.put(a.uid, a);
        return a;
    }

    private UserInfo signIn(Account a) {
        String token = newSecret();
        a.tokens.add(token);
        return new UserInfo(a.uid, a.username, token, a.mobile, a.username, GAME_NAME, a.realNameStatus, a.hasPassword, userActivityInfo);
    }

    private UserInfo loginAnswer(Account a) {
        if (loginNotice != null) {
            throw json(2, loginNotice, null, null);
        }
        return signIn(a);
    }

    /** recoverPwd and setPwdByMobile, once the code is checked. */
    private Object newPassword(Account a, Request r) {
        smsCodes.remove(r.field("mobile"));
        a.password = r.field("password");
        a.hasPassword = 1;
        return DONE;
    }

    private String newSecret() {
        return String.format("%032x", new BigInteger(128, random));
    }

    private Account byName(String username) {
        return accounts.values().stream().filter(a -> username.equals(a.username)).findFirst().orElse(null);
    }

    private Account byMobile(String mobile) {
        return accounts.values().stream().filter(a -> mobile.equals(a.mobile)).findFirst().orElse(null);
    }

    private Account user(Request r) {
        Account a = accounts.get(r.field("uid"));
        check(a != null, "用户不存在");
        return a;
    }

    private Account signedIn(Request r) {
        Account a = accounts.get(r.field("uid"));
        check(a != null && a.tokens.contains(r.field("token")), "登录已失效，请重新登录");
        return a;
    }

    private boolean codeMatches(Request r) {
        return r.field("code").equals(smsCodes.get(r.field("mobile")));
    }

    private SMCEntity card(String id) {
        return cards.stream().filter(c -> !id.isEmpty() && id.equals(c.getId())).findFirst().orElse(null);
    }

    private static JsonObject activityJson(ActivityEntity x, Account a) {
        JsonObject row = GSON.toJsonTree(x).getAsJsonObject();
        row.addProperty("is_read", a != null && a.readIds.contains(x.getId()) ? 1 : 0);
        return row;
    }

    /** The id of the newest activity the account has not read (any, with no account), or null. */
    private String newestUnread(Account a) {
        return activities.stream().map(ActivityEntity::getId).filter(id -> a == null || !a.readIds.contains(id)).findFirst().orElse(null);
    }

    private Order newOrder(boolean recharge, Account a, Request r, BigDecimal amount, int payType, String productName) {
        Order o = new Order();
        o.orderId = "MW" + System.currentTimeMillis() + String.format("%04d", nextOrder++);
        o.recharge = recharge;
        o.uid = a.uid;
        o.amount = amount;
        o.payType = payType;
        o.productName = productName;
        o.cardId = r.field("card_id");
        o.voucherId = r.field("coupon_id");
        orders.put(o.orderId, o);
        return o;
    }

    private String payPageUrl(Order o) {
        return baseUrl() + "payPage?order=" + o.orderId;
    }

    private static BigDecimal num(String text) {
        try {
            return new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
