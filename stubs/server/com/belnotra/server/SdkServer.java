/*
 * A stand-in for the SDK's server (not part of the SDK). It keeps everything in memory and is used by
 * the tests and the example start. It is a plain HTTP server on loopback, built on the JDK's
 * com.sun.net.httpserver, and it answers every path of com.belnotra.sysdk.http.ApiService in the
 * BaseResp shape {"code":1,"msg":"...","data":...}. Every answer is built from the state held here:
 * the accounts that were registered, the SMS codes sent, the orders made, and the settings a test set.
 * Billing answers "unpaid": an order stays unpaid, and coins stay as they are, until a test calls
 * markPaid(orderId) or creditCoins(username, n). Signs are not checked.
 */
package com.belnotra.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SdkServer {

    /** Reply codes, as BaseResp has them. */
    public static final int CODE_SUCCESS = 1;
    public static final int CODE_FAIL = 0;
    public static final int CODE_LOGIN_NOTICE = 2;

    /** The pay type of a platform-coin payment (PayDialogActivity's PAY_TYPE_PLAT_COIN). */
    public static final int PAY_TYPE_PLAT_COIN = 10;

    /** How doInit answers: normally, with HTTP 500, with code 0, or with a body that is not JSON. */
    public static final int INIT_OK = 0;
    public static final int INIT_HTTP_500 = 1;
    public static final int INIT_REFUSED = 2;
    public static final int INIT_BROKEN = 3;

    /** Rows per page of the activity list. */
    public static final int ACTIVITY_PAGE_SIZE = 10;

    // ------------------------------------------------------------------ settings a test may change

    /** The init data; null URLs are answered with this server's own pages. */
    public final InitData init = new InitData();
    /** One of INIT_OK, INIT_HTTP_500, INIT_REFUSED, INIT_BROKEN. */
    public volatile int initFailure = INIT_OK;
    /** When set, a login with the right credentials (login, authLogin) is refused with code 2 and this HTML. */
    public volatile String loginNotice;
    /** The activities, newest first. */
    public final List<ActivityData> activities = new CopyOnWriteArrayList<>();
    /** The notices sent with a small-account login (SmallUserInfoEntity.notice_info1/2/3). */
    public volatile NoticeData notice1;
    public final List<NoticeData> notices2 = new CopyOnWriteArrayList<>();
    public final List<NoticeData> notices3 = new CopyOnWriteArrayList<>();
    /** The task list. */
    public volatile int currentIntegral;
    public final List<TaskData> tasks = new CopyOnWriteArrayList<>();
    public final PurchaseCardData purchaseCard = new PurchaseCardData();
    /** The vouchers of every account (pay init and the game's voucher list). */
    public final List<VoucherData> vouchers = new CopyOnWriteArrayList<>();
    /** The money-saving cards on sale. */
    public final List<CardData> cards = new CopyOnWriteArrayList<>();
    /** The recharge amounts offered. */
    public final List<Integer> denominations = new CopyOnWriteArrayList<>(Arrays.asList(6, 30, 68, 128, 328, 648));
    /** The pay types pay init offers. */
    public volatile boolean payPlatCoin = true;
    public volatile boolean payWechat = true;
    public volatile boolean payWechatQr = true;
    public volatile boolean payAli = true;
    public volatile boolean payAliQr = true;
    /** UserInfo.game_name. */
    public volatile String gameName = "示例游戏";
    /** UserInfo.activity_info; null sends none. */
    public volatile UserActivityInfo userActivityInfo;
    /** SmallUserInfoEntity.question_contract_enabled. */
    public volatile String questionContractEnabled = "0";
    /** When on, each request is logged in one line to stdout. */
    public volatile boolean log;

    // ------------------------------------------------------------------ state

    private final Map<String, Account> accountsByUid = new LinkedHashMap<>();
    private final Map<String, String> smsCodes = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<Map<String, String>> roleReports = new ArrayList<>();
    private final List<String> payErrors = new ArrayList<>();
    private final List<Request> requests = new ArrayList<>();
    private long nextUid = 100001;
    private long nextAppUid = 500001;
    private long nextOrder = 1;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;
    private int port;

    // ------------------------------------------------------------------ start and stop

    /** Starts on the given loopback port; 0 takes any free port. The state is kept across restarts. */
    public synchronized void start(int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started on " + this.port);
        }
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService e = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "SdkServer");
            t.setDaemon(true);
            return t;
        });
        s.createContext("/", this::handle);
        s.setExecutor(e);
        s.start();
        server = s;
        executor = e;
        this.port = s.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    /** Stops, then starts again on the same port. */
    public synchronized void restart() throws IOException {
        stop();
        start(port);
    }

    public synchronized boolean isRunning() {
        return server != null;
    }

    /** The port it listens on (the last one, once stopped). */
    public synchronized int port() {
        return port;
    }

    /** "http://127.0.0.1:<port>/", what the SDK's base URL setting takes. */
    public synchronized String baseUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    // ------------------------------------------------------------------ what a test reads or changes

    /** Makes an account as usernameRegister does, without a request. */
    public synchronized Account createAccount(String username, String password) {
        if (findByUsername(username) != null) {
            throw new IllegalArgumentException("账号已存在: " + username);
        }
        return newAccount(username, password, null);
    }

    public synchronized Account account(String username) {
        return findByUsername(username);
    }

    public synchronized Account accountByUid(String uid) {
        return accountsByUid.get(uid);
    }

    public synchronized List<Account> accounts() {
        return new ArrayList<>(accountsByUid.values());
    }

    /** The code last sent to this mobile and not yet used, or null. */
    public synchronized String lastSmsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    public synchronized Order order(String orderId) {
        return orders.get(orderId);
    }

    public synchronized List<Order> orders() {
        return new ArrayList<>(orders.values());
    }

    /**
     * Marks an order paid. A paid recharge order adds its amount to the account's coins, and a
     * money-saving card bought with it gives the card and its first coins.
     */
    public synchronized void markPaid(String orderId) {
        Order order = orders.get(orderId);
        if (order == null) {
            throw new IllegalArgumentException("no order " + orderId);
        }
        if (order.paid) {
            return;
        }
        order.paid = true;
        Account account = accountsByUid.get(order.uid);
        if (account != null && Order.KIND_RECHARGE.equals(order.kind)) {
            account.coins = account.coins.add(order.amount);
            CardData card = findCard(order.cardId);
            if (card != null) {
                account.cardId = card.id;
                account.coins = account.coins.add(BigDecimal.valueOf(card.first_send_currency));
            }
        }
    }

    /** Adds n platform coins to an account. */
    public synchronized void creditCoins(String username, double n) {
        Account account = findByUsername(username);
        if (account == null) {
            throw new IllegalArgumentException("no account " + username);
        }
        account.coins = account.coins.add(BigDecimal.valueOf(n));
    }

    /** The fields of each role report (submitRoleInfo at REPORT_DATA), in order. */
    public synchronized List<Map<String, String>> roleReports() {
        return new ArrayList<>(roleReports);
    }

    /** The messages sent by submitPayErrorMsg, in order. */
    public synchronized List<String> payErrors() {
        return new ArrayList<>(payErrors);
    }

    /** How often an account called a path (for example "reportOffline", "onlineDuration", "reportPlayTask"). */
    public synchronized int calls(String username, String path) {
        Account account = findByUsername(username);
        if (account == null) {
            return 0;
        }
        Integer n = account.calls.get(path);
        return n == null ? 0 : n;
    }

    /** Every request received, in order. */
    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    // ------------------------------------------------------------------ data shapes

    /** The doInit data; the field names are InitEntity's JSON keys. */
    public static class InitData {
        public boolean isH5PayMode;
        public boolean isToMwsy;
        public boolean isUnderAgeMod;
        public boolean isVisitorMod;
        public boolean isForceRealName;
        public boolean isSupportAccelerate;
        public boolean isCloseService;
        /** hours */
        public float try_play_duration = 1f;
        /** hours */
        public float under_age_game_duration = 1f;
        public DurationLimit duration_limit_pram = new DurationLimit("21:00");
        public String fast_forward_type;
        public String duration_limit_note = "根据国家规定，未成年人仅可在周五、周六、周日和法定节假日每日20时至21时进行游戏。";
        public String recharge_limit_note = "根据国家规定，未满8周岁的用户不能充值；8至16周岁单次充值不超过50元，每月不超过200元；16至18周岁单次充值不超过100元，每月不超过400元。";
        public String discount;
        public int platform_money_enabled = 1;
        public int isdisplay_ad;
        public int register_enabled = 1;
        public int name_auth_enabled = 1;
        public int bind_mobile_enabled = 1;
        public String ad_url;
        public String ad_pic;
        /** null: this server's /box page */
        public String box_url;
        public int rebate;
        public boolean isRealName;
        public String kf_qq = "800800800";
        public String kf_phone = "400-800-8000";
        /** null: this server's /userAgreement page */
        public String user_agreement_url;
        /** null: this server's /privacy page */
        public String privacy_url;

        public static class DurationLimit {
            public String game_end;

            public DurationLimit(String gameEnd) {
                this.game_end = gameEnd;
            }
        }
    }

    /** An activity row (ActivityEntity); is_read is added per account. */
    public static class ActivityData {
        public String id;
        public String title;
        /** 0 notice, 1-5 event kinds, 9 guide */
        public int level;
        /** shown as is for level 0, epoch seconds otherwise */
        public String add_time;
        public String start_time;
        public String end_time;
        public String content;

        public ActivityData() {
        }

        public ActivityData(String id, String title, int level, String addTime, String content) {
            this.id = id;
            this.title = title;
            this.level = level;
            this.add_time = addTime;
            this.content = content;
        }
    }

    /** A notice (NoticeEntity). */
    public static class NoticeData {
        public String id;
        public String title;
        public String content;
        public String qq;

        public NoticeData() {
        }

        public NoticeData(String id, String title, String content) {
            this.id = id;
            this.title = title;
            this.content = content;
        }
    }

    /** A task (TaskItemEntity). */
    public static class TaskData {
        public int amounts;
        public int complete_num;
        public int daily_reward_nums;
        public String task_name;
        public String img_url;
        /** 1 a pay task */
        public int task_type;
    }

    /** The task list's purchase card (PurchaseCard). */
    public static class PurchaseCardData {
        public boolean isReceive;
        public String name;
        /** epoch seconds; 0 not opened */
        public long expire;
        public String img_url;
    }

    /** A voucher (Voucher). */
    public static class VoucherData {
        public String id;
        public int money;
        public String order_text;
        public String type_text;
        public String validity;
        public String game_name;
        public String game_id = "";
        public String remark_text;
        public String remark = "";
        /** epoch seconds */
        public long receive_time;
        /** usable */
        public boolean isUse = true;
        public boolean isFirstPayVoucher;
        public boolean isReceive = true;

        public VoucherData() {
        }

        public VoucherData(String id, int money, String remark) {
            this.id = id;
            this.money = money;
            this.remark = remark;
        }
    }

    /** A money-saving card (SMCEntity). */
    public static class CardData {
        public String id;
        public String goods_name;
        public String price = "0";
        public int first_send_currency;
        public int day_send_currency;
        /** 1 week card, 2 month card */
        public int type = 1;

        public CardData() {
        }

        public CardData(String id, String goodsName, String price, int firstSendCurrency, int daySendCurrency, int type) {
            this.id = id;
            this.goods_name = goodsName;
            this.price = price;
            this.first_send_currency = firstSendCurrency;
            this.day_send_currency = daySendCurrency;
            this.type = type;
        }
    }

    /** UserInfo.activity_info. */
    public static class UserActivityInfo {
        public boolean shouldResetTimeInDifferentDay;
        /** seconds */
        public float sample_duration = 60f;
    }

    /** An account; a test may read and change its fields. */
    public static class Account {
        public final String uid;
        public String username;
        public String password;
        public String mobile;
        /** 0 verified, 1 pending, 2 failed, -1 none */
        public int realNameStatus = -1;
        public String realName;
        public String idCard;
        /** 1 when the account has a password */
        public int hasPassword = 1;
        public BigDecimal coins = BigDecimal.ZERO;
        /** the money-saving card bought, or null */
        public String cardId;
        /** seconds played today and in all (SmallUserInfoEntity.everyday_duration / game_duration) */
        public int playedTodaySeconds;
        public int playedTotalSeconds;
        public final Set<String> tokens = new LinkedHashSet<>();
        public final List<SmallAccount> smallAccounts = new ArrayList<>();
        /** the activity and notice ids read */
        public final Set<String> readIds = new LinkedHashSet<>();
        public final Map<String, Integer> calls = new LinkedHashMap<>();

        Account(String uid) {
            this.uid = uid;
        }

        /** The token of the last login, or null. */
        public String lastToken() {
            String last = null;
            for (String t : tokens) {
                last = t;
            }
            return last;
        }
    }

    public static class SmallAccount {
        public final String app_uid;
        public String nick_name;
        /** epoch seconds */
        public final long createdAt;

        SmallAccount(String appUid, String nickName, long createdAt) {
            this.app_uid = appUid;
            this.nick_name = nickName;
            this.createdAt = createdAt;
        }
    }

    public static class Order {
        public static final String KIND_GAME = "game";
        public static final String KIND_RECHARGE = "recharge";

        public final String orderId;
        public final String kind;
        public final String uid;
        public final String appUid;
        public final BigDecimal amount;
        public final int payType;
        public final String productId;
        public final String productName;
        public final String extend;
        public final String cardId;
        public final String voucherId;
        /** epoch seconds */
        public final long addTime;
        public boolean paid;

        Order(String orderId, String kind, String uid, String appUid, BigDecimal amount, int payType, String productId,
              String productName, String extend, String cardId, String voucherId, long addTime) {
            this.orderId = orderId;
            this.kind = kind;
            this.uid = uid;
            this.appUid = appUid;
            this.amount = amount;
            this.payType = payType;
            this.productId = productId;
            this.productName = productName;
            this.extend = extend;
            this.cardId = cardId;
            this.voucherId = voucherId;
            this.addTime = addTime;
        }
    }

    /** A request as received: method, path (no leading slash) and its fields, names in order, repeats kept. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, List<String>> fields;

        Request(String method, String path, Map<String, List<String>> fields) {
            this.method = method;
            this.path = path;
            this.fields = fields;
        }

        /** The first value of a field (the caller's, before the common ones), or "" when absent. */
        public String field(String name) {
            List<String> values = fields.get(name);
            return values == null || values.isEmpty() ? "" : values.get(0);
        }

        public boolean has(String name) {
            return fields.containsKey(name);
        }
    }

    // ------------------------------------------------------------------ the HTTP side

    private static class Reply {
        final int status;
        final String contentType;
        final String body;
        final String note;

        Reply(int status, String contentType, String body, String note) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.note = note;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            while (path.startsWith("/")) {
                path = path.substring(1);
            }
            Map<String, List<String>> fields = new LinkedHashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), fields);
            if ("POST".equals(method)) {
                parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), fields);
            }
            Request request = new Request(method, path, fields);
            Reply reply;
            synchronized (this) {
                requests.add(request);
                reply = answer(request);
            }
            if (log) {
                System.out.println("[SdkServer] " + method + " /" + path + " " + summary(fields) + " -> "
                        + reply.status + " " + reply.note);
            }
            byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            exchange.sendResponseHeaders(reply.status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            byte[] bytes = ("server error: " + e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String text, Map<String, List<String>> fields) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String summary(Map<String, List<String>> fields) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> e : fields.entrySet()) {
            for (String v : e.getValue()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(e.getKey()).append('=').append(v);
            }
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ replies

    private Reply ok(Object data) {
        JsonObject body = new JsonObject();
        body.addProperty("code", CODE_SUCCESS);
        body.addProperty("msg", "成功");
        body.add("data", data instanceof JsonElement ? (JsonElement) data : gson.toJsonTree(data));
        return new Reply(200, "application/json; charset=utf-8", gson.toJson(body), "code 1");
    }

    private Reply refuse(String msg) {
        return refuse(CODE_FAIL, msg, null);
    }

    private Reply refuse(int code, String msg, String callbackmsg) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("msg", msg);
        if (callbackmsg != null) {
            body.addProperty("callbackmsg", callbackmsg);
        }
        return new Reply(200, "application/json; charset=utf-8", gson.toJson(body), "code " + code + " " + msg);
    }

    private Reply page(String title, String bodyHtml) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>" + escape(title)
                + "</title></head><body>" + bodyHtml + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", html, "page");
    }

    private static JsonObject emptyObject() {
        return new JsonObject();
    }

    // ------------------------------------------------------------------ the calls

    private Reply answer(Request r) {
        switch (r.path) {
            case "doInit": return doInit();
            case "getNewRedPoint": return getNewRedPoint(r);
            case "aMap": return aMap();
            case "reportData": return reportData(r);
            case "payQuery": return payQuery(r);
            case "addSmallUsername": return addSmallUsername(r);
            case "getSmallUsernameList": return getSmallUsernameList(r);
            case "smallUsernameLogin": return smallUsernameLogin(r);
            case "authLogin": return authLogin(r);
            case "login": return login(r);
            case "reportOffline":
            case "onlineDuration":
            case "reportPlayTask": return countCall(r);
            case "recoverPwd": return recoverPwd(r);
            case "sendSms": return sendSms(r);
            case "oneKeyRegister": return oneKeyRegister(r);
            case "usernameRegister": return usernameRegister(r);
            case "mobileRegister": return mobileRegister(r);
            case "bindMobile": return bindMobile(r);
            case "verifyMobile": return verifyMobile(r);
            case "modifyPwd": return modifyPwd(r);
            case "setPwdByMobile": return setPwdByMobile(r);
            case "realName": return realName(r);
            case "cancelAccount": return cancelAccount(r);
            case "getPayList": return getPayList(r);
            case "getGameVoucherList": return getGameVoucherList(r);
            case "getActivityList": return getActivityList(r);
            case "readActivity": return readActivity(r);
            case "getActivityDetail": return getActivityDetail(r);
            case "getTaskList": return getTaskList(r);
            case "refreshPlatCoin": return refreshPlatCoin(r);
            case "refreshPlatCoinNum": return refreshPlatCoinNum(r);
            case "getDenominationList": return getDenominationList(r);
            case "platCoinRecharge": return platCoinRecharge(r);
            case "gameToPay": return gameToPay(r);
            case "submitPayErrorMsg": return submitPayErrorMsg(r);
            case "payInit": return payInit(r);
            case "payPage": return payPage(r);
            case "h5pay": return h5pay(r);
            case "userAgreement": return page("用户协议", "<h3>用户协议</h3><p>" + escape(gameName) + " 用户协议（测试服务器）。</p>");
            case "privacy": return page("隐私政策", "<h3>隐私政策</h3><p>" + escape(gameName) + " 隐私政策（测试服务器）。</p>");
            case "box": return page("游戏盒子", "<h3>游戏盒子</h3><p>游戏盒子下载页（测试服务器）。</p>");
            default:
                return new Reply(404, "text/plain; charset=utf-8", "no such path: /" + r.path, "no such path");
        }
    }

    private Reply doInit() {
        switch (initFailure) {
            case INIT_HTTP_500:
                return new Reply(500, "text/plain; charset=utf-8", "服务器错误", "init HTTP 500");
            case INIT_REFUSED:
                return refuse("初始化失败");
            case INIT_BROKEN:
                return new Reply(200, "text/html; charset=utf-8", "<html>502 Bad Gateway</html>", "init broken body");
            default:
                JsonObject data = gson.toJsonTree(init).getAsJsonObject();
                if (init.user_agreement_url == null) {
                    data.addProperty("user_agreement_url", baseUrl() + "userAgreement");
                }
                if (init.privacy_url == null) {
                    data.addProperty("privacy_url", baseUrl() + "privacy");
                }
                if (init.box_url == null) {
                    data.addProperty("box_url", baseUrl() + "box");
                }
                if (!activities.isEmpty()) {
                    JsonObject activityInfo = new JsonObject();
                    activityInfo.addProperty("id", activities.get(0).id);
                    data.add("activity_info", activityInfo);
                }
                return ok(data);
        }
    }

    private Reply aMap() {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("h5_MOBILE_PAY1", baseUrl() + "h5pay");
        data.put("PAY_QUERY", baseUrl() + "payQuery");
        data.put("REPORT_DATA", baseUrl() + "reportData");
        return ok(data);
    }

    private Reply reportData(Request r) {
        Map<String, String> report = new LinkedHashMap<>();
        for (String name : r.fields.keySet()) {
            report.put(name, r.field(name));
        }
        roleReports.add(report);
        return ok(emptyObject());
    }

    private Reply payQuery(Request r) {
        Order order = orders.get(r.field("orderID"));
        if (order == null) {
            return refuse("订单不存在");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("order_status", order.paid ? 1 : 0);
        data.put("url", payPageUrl(order));
        return ok(data);
    }

    // ---- accounts and login

    private Reply usernameRegister(Request r) {
        String username = r.field("username").trim();
        String password = r.field("password");
        if (username.isEmpty()) {
            return refuse("请输入账号");
        }
        if (password.isEmpty()) {
            return refuse("请输入密码");
        }
        if (findByUsername(username) != null) {
            return refuse("账号已存在");
        }
        Account account = newAccount(username, password, null);
        return ok(userInfo(account, newToken(account)));
    }

    private Reply oneKeyRegister(Request r) {
        String password = r.field("password");
        if (password.isEmpty()) {
            return refuse("请输入密码");
        }
        String username;
        do {
            username = "mw" + String.format("%06d", random.nextInt(1000000));
        } while (findByUsername(username) != null);
        Account account = newAccount(username, password, null);
        return ok(userInfo(account, newToken(account)));
    }

    private Reply mobileRegister(Request r) {
        String mobile = r.field("mobile");
        String password = r.field("password");
        if (!codeMatches(mobile, r.field("code"))) {
            return refuse("验证码错误");
        }
        if (password.isEmpty()) {
            return refuse("请输入密码");
        }
        if (findByMobile(mobile) != null || findByUsername(mobile) != null) {
            return refuse("该手机号已注册");
        }
        smsCodes.remove(mobile);
        Account account = newAccount(mobile, password, mobile);
        return ok(userInfo(account, newToken(account)));
    }

    private Reply login(Request r) {
        Account account = findByUsername(r.field("username"));
        if (account == null || !r.field("password").equals(account.password)) {
            return refuse("账号或密码错误");
        }
        if (loginNotice != null) {
            return refuse(CODE_LOGIN_NOTICE, loginNotice, null);
        }
        return ok(userInfo(account, newToken(account)));
    }

    private Reply authLogin(Request r) {
        Account account = accountsByUid.get(r.field("uid"));
        if (account == null || !account.tokens.contains(r.field("token"))) {
            return refuse("登录已失效，请重新登录");
        }
        if (loginNotice != null) {
            return refuse(CODE_LOGIN_NOTICE, loginNotice, null);
        }
        return ok(userInfo(account, newToken(account)));
    }

    private Reply sendSms(Request r) {
        String mobile = r.field("mobile");
        if (!mobile.matches("1\\d{10}")) {
            return refuse("手机号格式错误");
        }
        String type = r.field("type");
        if ("1".equals(type) && (findByMobile(mobile) != null || findByUsername(mobile) != null)) {
            return refuse("该手机号已注册");
        }
        if ("2".equals(type) && findByMobile(mobile) != null) {
            return refuse("该手机号已被绑定");
        }
        if ("4".equals(type) && findByMobile(mobile) == null) {
            return refuse("该手机号未绑定账号");
        }
        smsCodes.put(mobile, String.format("%06d", random.nextInt(1000000)));
        return ok(emptyObject());
    }

    private Reply recoverPwd(Request r) {
        String mobile = r.field("mobile");
        if (!codeMatches(mobile, r.field("code"))) {
            return refuse("验证码错误");
        }
        Account account = findByMobile(mobile);
        if (account == null) {
            return refuse("该手机号未绑定账号");
        }
        if (r.field("password").isEmpty()) {
            return refuse("请输入新密码");
        }
        smsCodes.remove(mobile);
        account.password = r.field("password");
        account.hasPassword = 1;
        return ok(emptyObject());
    }

    private Reply bindMobile(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        String mobile = r.field("mobile");
        if (!codeMatches(mobile, r.field("code"))) {
            return refuse("验证码错误");
        }
        Account holder = findByMobile(mobile);
        if (holder != null && holder != account) {
            return refuse("该手机号已被绑定");
        }
        smsCodes.remove(mobile);
        account.mobile = mobile;
        return ok(emptyObject());
    }

    private Reply verifyMobile(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        String mobile = r.field("mobile");
        if (!mobile.equals(account.mobile)) {
            return refuse("手机号与绑定的手机号不一致");
        }
        if (!codeMatches(mobile, r.field("code"))) {
            return refuse("验证码错误");
        }
        smsCodes.remove(mobile);
        return ok(emptyObject());
    }

    private Reply modifyPwd(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        if (!r.field("old_password").equals(account.password)) {
            return refuse("原密码错误");
        }
        if (r.field("password").isEmpty()) {
            return refuse("请输入新密码");
        }
        account.password = r.field("password");
        return ok(emptyObject());
    }

    private Reply setPwdByMobile(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        String mobile = r.field("mobile");
        if (!mobile.equals(account.mobile)) {
            return refuse("手机号与绑定的手机号不一致");
        }
        if (!codeMatches(mobile, r.field("code"))) {
            return refuse("验证码错误");
        }
        if (r.field("password").isEmpty()) {
            return refuse("请输入新密码");
        }
        smsCodes.remove(mobile);
        account.password = r.field("password");
        account.hasPassword = 1;
        return ok(emptyObject());
    }

    private Reply realName(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        String name = r.field("real_name").trim();
        String idCard = r.field("id_card").trim();
        if (name.isEmpty()) {
            return refuse("请输入真实姓名");
        }
        if (idCard.length() != 18) {
            return refuse("身份证号码格式错误");
        }
        account.realName = name;
        account.idCard = idCard;
        account.realNameStatus = 0;
        return ok(emptyObject());
    }

    private Reply cancelAccount(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        accountsByUid.remove(account.uid);
        return ok(emptyObject());
    }

    // ---- small accounts

    private Reply addSmallUsername(Request r) {
        Account account = accountsByUid.get(r.field("uid"));
        if (account == null) {
            return refuse("用户不存在");
        }
        String nickName = r.field("nick_name").trim();
        if (nickName.isEmpty()) {
            return refuse("请输入小号名称");
        }
        account.smallAccounts.add(new SmallAccount(String.valueOf(nextAppUid++), nickName, now()));
        return ok(smallList(account));
    }

    private Reply getSmallUsernameList(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        return ok(smallList(account));
    }

    private Reply smallUsernameLogin(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        SmallAccount small = null;
        for (SmallAccount s : account.smallAccounts) {
            if (s.app_uid.equals(r.field("app_uid"))) {
                small = s;
            }
        }
        if (small == null) {
            return refuse("小号不存在");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("uid", account.uid);
        data.put("username", account.username);
        data.put("app_uid", small.app_uid);
        data.put("mobile", account.mobile == null ? "" : account.mobile);
        data.put("token", r.field("token"));
        data.put("platform_money", account.coins.intValue());
        data.put("question_contract_enabled", questionContractEnabled);
        data.put("unread_msg", unreadCount(account));
        data.put("everyday_duration", account.playedTodaySeconds);
        data.put("si", newSecret().substring(0, 16));
        data.put("ct", String.valueOf(small.createdAt));
        if (notice1 != null) {
            data.put("notice_info1", notice1);
        }
        data.put("notice_info2", new ArrayList<>(notices2));
        data.put("notice_info3", new ArrayList<>(notices3));
        data.put("game_duration", account.playedTotalSeconds);
        return ok(data);
    }

    // ---- reports

    private Reply countCall(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        account.calls.merge(r.path, 1, Integer::sum);
        return ok(emptyObject());
    }

    private Reply submitPayErrorMsg(Request r) {
        payErrors.add(r.field("msg"));
        return ok(emptyObject());
    }

    // ---- activities and tasks

    private Reply getActivityList(Request r) {
        Account account = accountsByUid.get(r.field("uid"));
        int page = parseInt(r.field("page"), 1);
        int from = Math.max(0, (page - 1) * ACTIVITY_PAGE_SIZE);
        List<JsonObject> rows = new ArrayList<>();
        List<ActivityData> all = new ArrayList<>(activities);
        for (int i = from; i < Math.min(all.size(), from + ACTIVITY_PAGE_SIZE); i++) {
            rows.add(activityJson(all.get(i), account));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        if (page <= 1) {
            data.put("top", rows);
        } else {
            data.put("list", rows);
        }
        String newest = newestUnread(account);
        data.put("is_new_id", newest == null ? "" : newest);
        return ok(data);
    }

    private Reply getActivityDetail(Request r) {
        for (ActivityData a : activities) {
            if (r.field("activity_id").equals(a.id)) {
                return ok(activityJson(a, accountsByUid.get(r.field("uid"))));
            }
        }
        return refuse("活动不存在");
    }

    private Reply readActivity(Request r) {
        Account account = accountsByUid.get(r.field("uid"));
        if (account == null) {
            return refuse("用户不存在");
        }
        account.readIds.add(r.field("target_id"));
        return ok(emptyObject());
    }

    private Reply getNewRedPoint(Request r) {
        Account account = accountsByUid.get(r.field("uid"));
        if (account == null) {
            return refuse("用户不存在");
        }
        JsonObject data = new JsonObject();
        String newest = newestUnread(account);
        if (newest != null) {
            data.addProperty("new_activity_id", newest);
        }
        return ok(data);
    }

    private Reply getTaskList(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("current_integral", currentIntegral);
        data.put("task_list", new ArrayList<>(tasks));
        data.put("purchase_card", purchaseCard);
        return ok(data);
    }

    // ---- coins and pay

    private Reply refreshPlatCoin(Request r) {
        Account account = accountsByUid.get(r.field("uid"));
        if (account == null) {
            return refuse("用户不存在");
        }
        return ok(account.coins.intValue());
    }

    private Reply refreshPlatCoinNum(Request r) {
        Account account = accountsByUid.get(r.field("uid"));
        if (account == null) {
            return refuse("用户不存在");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("money", account.coins);
        return ok(data);
    }

    private Reply getDenominationList(Request r) {
        return ok(new ArrayList<>(denominations));
    }

    private Reply getGameVoucherList(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        return ok(new ArrayList<>(vouchers));
    }

    private Reply payInit(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        List<VoucherData> list = new ArrayList<>(vouchers);
        int usable = 0;
        for (VoucherData v : list) {
            if (v.isUse) {
                usable++;
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("platform_money", account.coins);
        data.put("voucher_list", list);
        data.put("voucher_num", usable);
        data.put("platCoinVisible", payPlatCoin);
        data.put("wechatVisible", payWechat);
        data.put("wechatQrVisible", payWechatQr);
        data.put("aliVisible", payAli);
        data.put("aliQrVisible", payAliQr);
        data.put("is_card", account.cardId != null);
        data.put("card", new ArrayList<>(cards));
        return ok(data);
    }

    private Reply getPayList(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Order order : orders.values()) {
            if (order.uid.equals(account.uid)) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("order_id", order.orderId);
                row.put("product_name", order.productName);
                row.put("amount", order.amount);
                row.put("status", order.paid ? 1 : 0);
                row.put("add_time", order.addTime);
                list.add(row);
            }
        }
        Collections.reverse(list);
        return ok(list);
    }

    private Reply platCoinRecharge(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        BigDecimal amount = parseAmount(r.field("amount"));
        if (amount == null || amount.signum() <= 0) {
            return refuse("充值金额错误");
        }
        String cardId = r.field("card_id");
        CardData card = findCard(cardId);
        if (!cardId.isEmpty() && card == null) {
            return refuse("储值卡不存在");
        }
        String name = card != null ? card.goods_name : "平台币" + amount.stripTrailingZeros().toPlainString();
        Order order = newOrder(Order.KIND_RECHARGE, account, r.field("app_uid"), amount, 0, "", name, "", cardId, "");
        return ok(payResult(order, payPageUrl(order)));
    }

    /**
     * A game order. Reads amount and payType (and productID, productNAME, extend, coupon_id when sent).
     * Platform coin (payType 10) is taken from the account at once; any other pay type answers the
     * order's pay page and the order stays unpaid.
     */
    private Reply gameToPay(Request r) {
        Account account = accountsByUid.get(r.field("uid"));
        if (account == null) {
            return refuse(CODE_FAIL, "用户不存在", "用户不存在");
        }
        BigDecimal amount = parseAmount(r.field("amount"));
        if (amount == null || amount.signum() < 0) {
            return refuse(CODE_FAIL, "订单金额错误", "订单金额错误");
        }
        int payType = parseInt(r.field("payType"), -1);
        if (payType < 0) {
            return refuse(CODE_FAIL, "支付方式错误", "支付方式错误");
        }
        if (payType == PAY_TYPE_PLAT_COIN && account.coins.compareTo(amount) < 0) {
            return refuse(CODE_FAIL, "平台币不足", "平台币不足");
        }
        Order order = newOrder(Order.KIND_GAME, account, r.field("app_uid"), amount, payType, r.field("productID"),
                r.field("productNAME"), r.field("extend"), "", r.field("coupon_id"));
        if (payType == PAY_TYPE_PLAT_COIN) {
            account.coins = account.coins.subtract(amount);
            order.paid = true;
            return ok(payResult(order, null));
        }
        return ok(payResult(order, payPageUrl(order)));
    }

    private Map<String, Object> payResult(Order order, String redirect) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("orderid", order.orderId);
        if (redirect != null) {
            data.put("httpRedirectUrl", redirect);
        }
        return data;
    }

    private Reply payPage(Request r) {
        Order order = orders.get(r.field("order"));
        if (order == null) {
            return new Reply(404, "text/html; charset=utf-8", "<html><body>订单不存在</body></html>", "no order");
        }
        String script = "<script>var ORDER='" + escape(order.orderId) + "';"
                + "function getPayStatus(){var x=new XMLHttpRequest();x.open('POST','/payQuery');"
                + "x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');"
                + "x.onload=function(){var r=JSON.parse(x.responseText);"
                + "if(r.code==1&&r.data.order_status==1&&window.Android){Android.closePay(false,'',1);}};"
                + "x.send('orderID='+encodeURIComponent(ORDER));}</script>";
        return page("支付", "<h3>订单支付</h3>"
                + "<p>订单号：" + escape(order.orderId) + "</p>"
                + "<p>商品：" + escape(order.productName) + "</p>"
                + "<p>金额：¥" + escape(order.amount.toPlainString()) + "</p>"
                + "<p>状态：" + (order.paid ? "已支付" : "未支付") + "</p>" + script);
    }

    private Reply h5pay(Request r) {
        String product = "";
        String price = "";
        try {
            JsonObject params = new JsonParser().parse(r.field("payParams")).getAsJsonObject();
            product = params.has("productNAME") ? params.get("productNAME").getAsString() : "";
            price = params.has("origPrice") ? params.get("origPrice").getAsString() : "";
        } catch (RuntimeException ignored) {
            // no readable pay params: the page shows none
        }
        return page("支付中心", "<h3>支付中心</h3>"
                + "<p>账号：" + escape(r.field("uid")) + "</p>"
                + "<p>商品：" + escape(product) + "</p>"
                + "<p>金额：¥" + escape(price) + "</p>"
                + "<button onclick=\"if(window.Android){Android.closePay(true,'用户取消');}\">关闭</button>");
    }

    // ------------------------------------------------------------------ helpers

    private Account newAccount(String username, String password, String mobile) {
        Account account = new Account(String.valueOf(nextUid++));
        account.username = username;
        account.password = password;
        account.mobile = mobile;
        accountsByUid.put(account.uid, account);
        return account;
    }

    private String newToken(Account account) {
        String token = newSecret();
        account.tokens.add(token);
        return token;
    }

    private String newSecret() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private Account findByUsername(String username) {
        for (Account a : accountsByUid.values()) {
            if (username.equals(a.username)) {
                return a;
            }
        }
        return null;
    }

    private Account findByMobile(String mobile) {
        for (Account a : accountsByUid.values()) {
            if (mobile.equals(a.mobile)) {
                return a;
            }
        }
        return null;
    }

    /** The account whose uid and token the request carries, or null. */
    private Account signedIn(Request r) {
        Account account = accountsByUid.get(r.field("uid"));
        return account != null && account.tokens.contains(r.field("token")) ? account : null;
    }

    private Reply notSignedIn() {
        return refuse("登录已失效，请重新登录");
    }

    private boolean codeMatches(String mobile, String code) {
        String sent = smsCodes.get(mobile);
        return sent != null && sent.equals(code);
    }

    private CardData findCard(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        for (CardData c : cards) {
            if (id.equals(c.id)) {
                return c;
            }
        }
        return null;
    }

    private Map<String, Object> userInfo(Account account, String token) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("uid", account.uid);
        data.put("username", account.username);
        data.put("token", token);
        if (account.mobile != null) {
            data.put("mobile", account.mobile);
        }
        data.put("nick_name", account.username);
        data.put("game_name", gameName);
        data.put("real_name_status", account.realNameStatus);
        data.put("has_password", account.hasPassword);
        if (userActivityInfo != null) {
            data.put("activity_info", userActivityInfo);
        }
        return data;
    }

    private List<Map<String, String>> smallList(Account account) {
        List<Map<String, String>> list = new ArrayList<>();
        for (SmallAccount s : account.smallAccounts) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put("app_uid", s.app_uid);
            row.put("nick_name", s.nick_name);
            list.add(row);
        }
        return list;
    }

    private JsonObject activityJson(ActivityData activity, Account account) {
        JsonObject row = gson.toJsonTree(activity).getAsJsonObject();
        row.addProperty("is_read", account != null && account.readIds.contains(activity.id) ? 1 : 0);
        return row;
    }

    /** The id of the newest activity the account has not read (any, with no account), or null. */
    private String newestUnread(Account account) {
        for (ActivityData a : activities) {
            if (account == null || !account.readIds.contains(a.id)) {
                return a.id;
            }
        }
        return null;
    }

    private int unreadCount(Account account) {
        int n = 0;
        for (ActivityData a : activities) {
            if (!account.readIds.contains(a.id)) {
                n++;
            }
        }
        return n;
    }

    private Order newOrder(String kind, Account account, String appUid, BigDecimal amount, int payType, String productId,
                           String productName, String extend, String cardId, String voucherId) {
        String id = "MW" + System.currentTimeMillis() + String.format("%04d", nextOrder++);
        Order order = new Order(id, kind, account.uid, appUid, amount, payType, productId, productName, extend, cardId,
                voucherId, now());
        orders.put(id, order);
        return order;
    }

    private String payPageUrl(Order order) {
        return baseUrl() + "payPage?order=" + order.orderId;
    }

    private static BigDecimal parseAmount(String text) {
        try {
            return new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
