/*
 * Stand-in for the PunBB forum behind http://jediru.net/, which can't be had here: a small HTTP
 * server written from the requests the app sends and the parts of the pages it reads (see the
 * README). The app reaches it as an HTTP proxy (http.proxyHost/http.proxyPort); it answers the
 * forum's host alone and gives any other host an error, as an unknown name would. Its data lives
 * in memory, seeded from seed.txt beside it; it checks passwords, keeps sessions by cookie, stores
 * posts, topics, private messages and blank poll votes, and pages lists.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ForumServer {
	public static final String SEED = "stubs/forum/standin/seed.txt";
	static final String HOST = "jediru.net", BASE = "http://" + HOST + "/";
	static final String COOKIE = "punbb_cookie";
	static final int TOPICS_PER_PAGE = 3, POSTS_PER_PAGE = 3, MESSAGES_PER_PAGE = 2;

	static class User {
		int id;
		String name, password, title, from, sex, age, signature;
		/** Topic id to the number of its posts this user has read. */
		final Map<Integer, Integer> seen = new HashMap<Integer, Integer>();
	}

	static class Forum {
		int id, parent;
		String name;
	}

	static class Topic {
		int id, forum;
		String subject;
		final List<Post> posts = new ArrayList<Post>();
		Poll poll;
	}

	static class Post {
		User author;
		String date, text;
	}

	static class Poll {
		int id;
		String question;
		final Set<Integer> blankVoters = new HashSet<Integer>();
	}

	static class Message {
		int id;
		User from, to;
		String subject, text;
		boolean read;
	}

	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final Map<Integer, Forum> forums = new LinkedHashMap<Integer, Forum>();
	private final Map<Integer, Topic> topics = new LinkedHashMap<Integer, Topic>();
	private final Map<Integer, Poll> polls = new HashMap<Integer, Poll>();
	private final List<Message> messages = new ArrayList<Message>();
	private final Map<String, User> sessions = new HashMap<String, User>();
	private final String guestToken = UUID.randomUUID().toString().replace("-", "");
	private HttpServer server;

	/** Loads the seed file and starts listening on a free port of 127.0.0.1. */
	public static ForumServer start(String seedFile) throws IOException {
		ForumServer forum = new ForumServer();
		forum.load(seedFile);
		forum.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		forum.server.createContext("/", exchange -> forum.handle(exchange));
		forum.server.start();
		return forum;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The texts of a topic's posts, in order. */
	public synchronized List<String> posts(int topic) {
		List<String> texts = new ArrayList<String>();
		for (Post post : topics.get(topic).posts) {
			texts.add(post.author.name + ": " + post.text);
		}
		return texts;
	}

	/** The subjects of a forum's topics, in order. */
	public synchronized List<String> topics(int forum) {
		List<String> subjects = new ArrayList<String>();
		for (Topic topic : topicsOf(forum)) {
			subjects.add(topic.subject);
		}
		return subjects;
	}

	/** Each private message as "from -> to: subject: text". */
	public synchronized List<String> messages() {
		List<String> all = new ArrayList<String>();
		for (Message m : messages) {
			all.add(m.from.name + " -> " + m.to.name + ": " + m.subject + ": " + m.text);
		}
		return all;
	}

	public synchronized int blankVotes(int poll) {
		return polls.get(poll).blankVoters.size();
	}

	private void load(String seedFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(seedFile), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "user":
				User u = new User();
				u.id = intval(f[1]);
				u.name = f[2];
				u.password = f[3];
				u.title = f[4];
				u.from = f[5];
				u.sex = f[6];
				u.age = f[7];
				u.signature = f[8];
				users.put(u.id, u);
				break;
			case "forum":
				Forum forum = new Forum();
				forum.id = intval(f[1]);
				forum.parent = intval(f[2]);
				forum.name = f[3];
				forums.put(forum.id, forum);
				break;
			case "topic":
				Topic t = new Topic();
				t.id = intval(f[1]);
				t.forum = intval(f[2]);
				t.subject = f[3];
				topics.put(t.id, t);
				break;
			case "post":
				Post p = new Post();
				p.author = users.get(intval(f[2]));
				p.date = f[3];
				p.text = f[4];
				topics.get(intval(f[1])).posts.add(p);
				break;
			case "poll":
				Poll poll = new Poll();
				poll.id = intval(f[1]);
				poll.question = f[3];
				polls.put(poll.id, poll);
				topics.get(intval(f[2])).poll = poll;
				break;
			case "pm":
				addMessage(users.get(intval(f[2])), users.get(intval(f[3])), f[4], f[5]).read = "1".equals(f[6]);
				break;
			case "seen":
				Topic seen = topics.get(intval(f[2]));
				users.get(intval(f[1])).seen.put(seen.id, seen.posts.size());
				break;
			default:
				throw new IOException("unknown seed record: " + line);
			}
		}
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String host = ex.getRequestURI().getHost() != null ? ex.getRequestURI().getHost()
				: String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
		if (!HOST.equals(host)) {
			ex.sendResponseHeaders(502, -1);
			ex.close();
			return;
		}
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
		boolean post = "POST".equals(ex.getRequestMethod());
		Map<String, String> form = post ? parse(new String(readAll(ex.getRequestBody()),
				StandardCharsets.UTF_8)) : new HashMap<String, String>();
		String sid = cookie(ex);
		User me = sessions.get(sid);
		String body;
		if (path.equals("/login.php")) {
			body = page("Вход", me, "<form method=\"post\" action=\"" + BASE + "login/\">"
					+ hidden("csrf_token", guestToken) + "<input type=\"text\" name=\"req_username\">"
					+ "<input type=\"password\" name=\"req_password\"></form>");
		} else if (path.equals("/login/") && post) {
			User user = userNamed(form.get("req_username"));
			// Passwords are compared as stored, in plain text, whereas PunBB keeps them hashed and
			// checks the hash.
			if (user == null || !user.password.equals(form.get("req_password"))
					|| !guestToken.equals(form.get("csrf_token"))) {
				body = page("Вход", null, "<p class=\"error\">Неверное имя пользователя или пароль.</p>");
			} else {
				sid = UUID.randomUUID().toString();
				sessions.put(sid, user);
				ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + sid + "; path=/");
				body = index(user);
			}
		} else if (path.equals("/viewforum.php")) {
			body = viewforum(me, intval(q.get("id")), intval(q.get("p")));
		} else if (path.equals("/viewtopic.php")) {
			body = viewtopic(me, intval(q.get("id")), intval(q.get("p")));
		} else if (path.startsWith("/user/")) {
			body = profile(me, intval(path.substring("/user/".length())));
		} else if (me == null) {
			body = page("Нет доступа", null, "<p>Нет доступа</p>");
		} else if (path.equals("/post.php")) {
			body = post ? postMessage(me, sid, q, form) : postForm(me, sid, q);
		} else if (path.equals("/misc.php")) {
			body = misc(me, sid, q, form, post);
		} else if (path.equals("/message_send.php") && post) {
			body = send(me, form.get("req_username"), form.get("req_subject"), form.get("req_message"));
		} else if (path.equals("/vote.php") && post) {
			body = vote(me, intval(form.get("poll_id")), form.get("null"));
		} else {
			body = page("Ошибка", me, "<p>Страница не найдена</p>");
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
		ex.sendResponseHeaders(200, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private String index(User me) {
		StringBuilder rows = new StringBuilder();
		for (Forum forum : forums.values()) {
			if (forum.parent == 0) {
				rows.append("<div class=\"main-item\"><h3 class=\"hn\"><a href=\"").append(BASE)
						.append("forum/").append(forum.id).append("\">").append(esc(forum.name))
						.append("</a>").append(hasNew(me, forum.id) ? " ( Новые сообщения )" : "")
						.append("</h3></div>");
			}
		}
		return page("Главная", me, rows.toString());
	}

	private String viewforum(User me, int id, int p) {
		Forum forum = forums.get(id);
		if (forum == null) {
			return page("Ошибка", me, "<p>Неверная ссылка</p>");
		}
		List<Topic> list = topicsOf(id);
		int pages = pages(list.size(), TOPICS_PER_PAGE);
		p = Math.max(1, Math.min(p, pages));
		StringBuilder rows = new StringBuilder();
		if (p == 1) {
			for (Forum sub : forums.values()) {
				if (sub.parent == id) {
					int replies = 0;
					for (Topic t : topicsOf(sub.id)) {
						replies += t.posts.size() - 1;
					}
					rows.append(item(hasNew(me, sub.id), BASE + "viewforum.php?id=" + sub.id, sub.name, replies));
				}
			}
		}
		for (Topic t : list.subList((p - 1) * TOPICS_PER_PAGE, Math.min(list.size(), p * TOPICS_PER_PAGE))) {
			rows.append(item(isNew(me, t), BASE + "topic/" + t.id, t.subject, t.posts.size() - 1));
		}
		String pager = pager(BASE + "viewforum.php?id=" + id, p, pages,
				"<a href=\"" + BASE + "post.php?fid=" + id + "\">Начать тему</a>");
		return page(forum.name, me, pager + rows);
	}

	private String viewtopic(User me, int id, int p) {
		Topic t = topics.get(id);
		if (t == null) {
			return page("Ошибка", me, "<p>Неверная ссылка</p>");
		}
		int size = t.posts.size(), pages = pages(size, POSTS_PER_PAGE);
		p = Math.max(1, Math.min(p, pages));
		int first = (p - 1) * POSTS_PER_PAGE, last = Math.min(size, p * POSTS_PER_PAGE);
		if (me != null && last > seen(me, t)) {
			me.seen.put(t.id, last);
		}
		StringBuilder html = new StringBuilder("<div class=\"crumbs\"><span class=\"crumb\">"
				+ esc(forums.get(t.forum).name) + "</span> <span class=\"crumb crumblast\">→ "
				+ esc(t.subject) + "</span></div><p class=\"item-info\">"
				+ (pages > 1 ? "Сообщения " + (first + 1) + "–" + last + " из " + size : "Сообщений " + size)
				+ "</p>");
		html.append(pager(BASE + "viewtopic.php?id=" + id, p, pages,
				"<a href=\"" + BASE + "post.php?tid=" + id + "\">Ответить</a>"));
		if (t.poll != null) {
			html.append("<div class=\"poll\"><h3>").append(esc(t.poll.question)).append("</h3><p>Пустых голосов: ")
					.append(t.poll.blankVoters.size()).append("</p><form method=\"post\" action=\"")
					.append(BASE).append("vote.php\">").append(hidden("poll_id", "" + t.poll.id))
					.append("<input type=\"submit\" name=\"null\" value=\"Пустой голос\"></form></div>");
		}
		for (int i = first; i < last; i++) {
			Post post = t.posts.get(i);
			User a = post.author;
			html.append("<div class=\"post\"><div class=\"posthead\"><span class=\"post-num\">#").append(i + 1)
					.append("</span> <span class=\"post-byline\">Ответ от <a href=\"").append(BASE).append("user/")
					.append(a.id).append("\">").append(esc(a.name)).append("</a></span> <a class=\"permalink\" href=\"")
					.append(BASE).append("viewtopic.php?id=").append(id).append("\">").append(esc(post.date))
					.append("</a></div><div class=\"postbody\"><ul class=\"author-ident\"><li class=\"useravatar\">")
					.append("<img src=\"").append(BASE).append("img/avatars/").append(a.id).append(".png\" alt=\"\"></li>")
					.append("<li class=\"usertitle\">").append(esc(a.title)).append("</li><li class=\"userstatus\">")
					.append(sessions.containsValue(a) ? "В сети" : "Не в сети").append("</li></ul><ul class=\"author-info\">")
					.append("<li><span>Откуда: ").append(esc(a.from)).append("</span></li><li><span>Пол: ")
					.append(esc(a.sex)).append("</span></li><li><span>Возраст: ").append(esc(a.age))
					.append(" [скрыт]</span></li><li><span>Сообщений: ").append(postsBy(a)).append("</span></li></ul>")
					.append("<div class=\"post-entry\"><div class=\"entry-content\">").append(post.text).append("</div>")
					.append(a.signature.isEmpty() ? "" : "<div class=\"sig-content\">" + esc(a.signature) + "</div>")
					.append("</div></div></div>");
		}
		return page(t.subject, me, html.toString());
	}

	private String profile(User me, int id) {
		User u = users.get(id);
		if (u == null) {
			return page("Ошибка", me, "<p>Неверная ссылка</p>");
		}
		return page(u.name, me, "<div class=\"main-content\"><img src=\"img/avatars/"
				+ u.id + ".png\" alt=\"\"><dl><dt>Имя</dt><dd>" + esc(u.name) + "</dd><dt>Титул</dt><dd>"
				+ esc(u.title) + "</dd><dt>Откуда</dt><dd>" + esc(u.from) + "</dd><dt>Пол</dt><dd>" + esc(u.sex)
				+ "</dd><dt>Возраст</dt><dd>" + esc(u.age) + "</dd><dt>Сообщений</dt><dd>" + postsBy(u)
				+ "</dd></dl></div>");
	}

	private String postForm(User me, String sid, Map<String, String> q) {
		String target = q.containsKey("tid") ? "tid=" + intval(q.get("tid")) : "fid=" + intval(q.get("fid"));
		return page("Новое сообщение", me, "<form method=\"post\" action=\"" + BASE + "post.php?" + target + "\">"
				+ hidden("csrf_token", csrf(sid)) + (target.startsWith("fid") ? "<input name=\"req_subject\">" : "")
				+ "<textarea name=\"req_message\"></textarea></form>");
	}

	/** A reply (tid) or a new topic (fid); a csrf_token, when sent, must be the session's. */
	private String postMessage(User me, String sid, Map<String, String> q, Map<String, String> form) {
		String text = form.get("req_message");
		if (form.containsKey("csrf_token") && !csrf(sid).equals(form.get("csrf_token"))) {
			return page("Ошибка", me, "<p>Неверный ключ формы</p>");
		}
		if (text == null || text.trim().isEmpty()) {
			return page("Ошибка", me, "<p>Сообщение пустое</p>");
		}
		Topic t;
		if (q.containsKey("tid")) {
			t = topics.get(intval(q.get("tid")));
			if (t == null) {
				return page("Ошибка", me, "<p>Неверная ссылка</p>");
			}
		} else {
			String subject = form.get("req_subject");
			if (!forums.containsKey(intval(q.get("fid"))) || subject == null || subject.trim().isEmpty()) {
				return page("Ошибка", me, "<p>Тема без названия или форума</p>");
			}
			t = new Topic();
			t.id = topics.isEmpty() ? 1 : java.util.Collections.max(topics.keySet()) + 1;
			t.forum = intval(q.get("fid"));
			t.subject = subject.trim();
			topics.put(t.id, t);
		}
		Post post = new Post();
		post.author = me;
		post.date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		post.text = bbcode(text);
		t.posts.add(post);
		me.seen.put(t.id, t.posts.size());
		return page(t.subject, me, "<p>Сообщение добавлено. <a href=\"" + BASE + "viewtopic.php?id=" + t.id
				+ "\">Перейти к теме</a></p>");
	}

	private String misc(User me, String sid, Map<String, String> q, Map<String, String> form, boolean post) {
		if ("pun_pm_send".equals(q.get("action")) && post) {
			if (!csrf(sid).equals(form.get("csrf_token"))) {
				return page("Ошибка", me, "<p>Неверный ключ формы</p>");
			}
			return send(me, form.get("pm_receiver"), form.get("pm_subject"), form.get("req_message"));
		}
		if (!"pun_pm".equals(q.get("section"))) {
			return page("Ошибка", me, "<p>Страница не найдена</p>");
		}
		if (!q.containsKey("message_id")) {
			boolean inbox = !"outbox".equals(q.get("pmpage"));
			List<Message> box = new ArrayList<Message>();
			for (int i = messages.size() - 1; i >= 0; i--) {
				Message m = messages.get(i);
				if (inbox ? m.to == me : m.from == me) {
					box.add(m);
				}
			}
			int pages = pages(box.size(), MESSAGES_PER_PAGE), p = Math.max(1, Math.min(intval(q.get("p")), pages));
			String url = BASE + "misc.php?section=pun_pm&amp;pmpage=" + (inbox ? "inbox" : "outbox");
			StringBuilder html = new StringBuilder("<table>");
			for (Message m : box.subList((p - 1) * MESSAGES_PER_PAGE, Math.min(box.size(), p * MESSAGES_PER_PAGE))) {
				html.append("<tr><td class=\"td4\"><span><a href=\"").append(url).append("&amp;message_id=")
						.append(m.id).append("\">").append(esc(m.subject)).append("</a></span>")
						.append(inbox && !m.read ? " <span class=\"nosize\">(новое)</span>" : "").append("</td></tr>");
			}
			html.append("</table><p class=\"paging\">");
			for (int i = 1; i <= pages; i++) {
				html.append("<a href=\"").append(url).append("&amp;p=").append(i).append("\">").append(i).append("</a> ");
			}
			html.append(p < pages ? "<a href=\"" + url + "&amp;p=" + (p + 1) + "\">Далее</a>" : "").append("</p>");
			return page("Личные сообщения", me, html.toString());
		}
		Message m = null;
		for (Message each : messages) {
			if (each.id == intval(q.get("message_id")) && (each.to == me || each.from == me)) {
				m = each;
			}
		}
		if (m == null) {
			return page("Ошибка", me, "<p>Сообщение не найдено</p>");
		}
		if (post) {
			if (!form.containsKey("pm_delete_inbox") || !csrf(sid).equals(form.get("csrf_token"))) {
				return page("Ошибка", me, "<p>Неверный ключ формы</p>");
			}
			messages.remove(m);
			return page("Личные сообщения", me, "<p>Сообщение удалено.</p>");
		}
		if (m.to == me) {
			m.read = true;
		}
		User other = m.to == me ? m.from : m.to;
		return page(m.subject, me, "<div class=\"main-content\"><div class=\"pun_pm_msg\"><p>"
				+ (m.to == me ? "От: " : "Кому: ") + "<a href=\"" + BASE + "user/" + other.id + "\">"
				+ esc(other.name) + "</a></p><div class=\"entry-content\">" + esc(m.text) + "</div></div>"
				+ "<form method=\"post\" action=\"" + BASE + "misc.php?action=pun_pm_send\">"
				+ hidden("csrf_token", csrf(sid)) + hidden("pm_receiver", other.name)
				+ "<textarea name=\"req_message\"></textarea></form><form method=\"post\" action=\"" + BASE
				+ "misc.php?section=pun_pm&amp;pmpage=write&amp;message_id=" + m.id + "\">"
				+ hidden("csrf_token", csrf(sid))
				+ "<input type=\"submit\" name=\"pm_delete_inbox\" value=\"Удалить сообщение\"></form></div>");
	}

	private String send(User me, String receiver, String subject, String text) {
		User to = userNamed(receiver);
		if (to == null || text == null || text.trim().isEmpty()) {
			return page("Ошибка", me, "<p>Нет такого получателя или сообщение пустое</p>");
		}
		addMessage(me, to, subject == null || subject.trim().isEmpty() ? "Без темы" : subject, text);
		return page("Личные сообщения", me, "<p>Ваше сообщение отправлено.</p>");
	}

	private String vote(User me, int pollId, String choice) {
		Poll poll = polls.get(pollId);
		if (poll == null || !"Пустой голос".equals(choice)) {
			return page("Ошибка", me, "<p>Неверный опрос</p>");
		}
		if (!poll.blankVoters.add(me.id)) {
			return page("Опрос", me, "<p>Вы уже голосовали в этом опросе.</p>");
		}
		return page("Опрос", me, "<p>Ваш голос засчитан.</p>");
	}

	private Message addMessage(User from, User to, String subject, String text) {
		Message m = new Message();
		m.id = messages.isEmpty() ? 1 : messages.get(messages.size() - 1).id + 1;
		m.from = from;
		m.to = to;
		m.subject = subject;
		m.text = text;
		messages.add(m);
		return m;
	}

	private String page(String title, User me, String content) {
		StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<title>Форум Костромских Джедаев / " + esc(title) + "</title></head><body>");
		if (me != null) {
			int unread = 0;
			for (Message m : messages) {
				if (m.to == me && !m.read) {
					unread++;
				}
			}
			html.append("<p id=\"brd-welcome\">Вы вошли как <strong>").append(esc(me.name))
					.append("</strong></p><ul><li id=\"visit-pun_pm\"><a href=\"").append(BASE)
					.append("misc.php?section=pun_pm&amp;pmpage=inbox\">Личные сообщения</a>")
					.append(unread > 0 ? " <strong>[" + unread + "]</strong>" : "").append("</li></ul>");
		}
		return html.append(content).append("</body></html>").toString();
	}

	private static String item(boolean unread, String href, String name, int replies) {
		return "<div class=\"main-item\">" + (unread ? "<span class=\"item-newposts\">Новые сообщения</span>" : "")
				+ "<h3 class=\"hn\"><a href=\"" + href + "\">" + esc(name) + "</a></h3><ul class=\"item-info\">"
				+ "<li class=\"info-replies\">" + replies + " ответов</li></ul></div>";
	}

	private static String pager(String url, int p, int pages, String posting) {
		StringBuilder html = new StringBuilder("<div id=\"brd-pagepost-top\"><p class=\"paging\">");
		for (int i = 1; i <= pages; i++) {
			html.append("<a href=\"").append(url).append("&amp;p=").append(i).append("\">").append(i).append("</a> ");
		}
		if (p < pages) {
			html.append("<a href=\"").append(url).append("&amp;p=").append(p + 1).append("\">Далее</a>");
		}
		return html.append("</p><p class=\"posting\">").append(posting).append("</p></div>").toString();
	}

	private List<Topic> topicsOf(int forum) {
		List<Topic> list = new ArrayList<Topic>();
		for (Topic t : topics.values()) {
			if (t.forum == forum) {
				list.add(t);
			}
		}
		return list;
	}

	private static int seen(User me, Topic t) {
		Integer n = me.seen.get(t.id);
		return n == null ? 0 : n;
	}

	private static boolean isNew(User me, Topic t) {
		return me != null && t.posts.size() > seen(me, t);
	}

	/** A forum has new posts when one of its topics, or of its sub-forums' topics, has. */
	private boolean hasNew(User me, int forum) {
		for (Topic t : topicsOf(forum)) {
			if (isNew(me, t)) {
				return true;
			}
		}
		for (Forum sub : forums.values()) {
			if (sub.parent == forum && hasNew(me, sub.id)) {
				return true;
			}
		}
		return false;
	}

	private int postsBy(User u) {
		int n = 0;
		for (Topic t : topics.values()) {
			for (Post p : t.posts) {
				n += p.author == u ? 1 : 0;
			}
		}
		return n;
	}

	private User userNamed(String name) {
		for (User u : users.values()) {
			if (u.name.equals(name)) {
				return u;
			}
		}
		return null;
	}

	private static int pages(int items, int perPage) {
		return Math.max(1, (items + perPage - 1) / perPage);
	}

	private static String csrf(String sid) {
		return Integer.toHexString(("csrf:" + sid).hashCode());
	}

	private static String hidden(String name, String value) {
		return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(value) + "\">";
	}

	/** A posted message is plain text with [quote=NAME]…[/quote]; stored as HTML. */
	private static String bbcode(String text) {
		return esc(text).replaceAll("\\[quote=[^\\]]*\\]", "<blockquote> ").replace("[/quote]", "</blockquote>")
				.replace("\n", "<br>");
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Like PHP's intval: the leading digits, or 0. */
	static int intval(String s) {
		int n = 0;
		// Unlike PHP's intval, a leading sign or whitespace gives 0 here instead of the number.
		// Digits also stop being read once the value reaches 100000000, so "1234567890" gives
		// 123456789, where PHP reads every digit.
		for (int i = 0; s != null && i < s.length() && Character.isDigit(s.charAt(i)) && n < 100000000; i++) {
			n = n * 10 + (s.charAt(i) - '0');
		}
		return n;
	}

	private static String cookie(HttpExchange ex) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
			for (String pair : header.split(";")) {
				String[] kv = pair.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(COOKIE)) {
					return kv[1];
				}
			}
		}
		return null;
	}

	private static Map<String, String> parse(String encoded) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (encoded != null) {
			for (String pair : encoded.split("&")) {
				String[] kv = pair.split("=", 2);
				if (!kv[0].isEmpty()) {
					map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
				}
			}
		}
		return map;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
