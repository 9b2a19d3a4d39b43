/*
 * Drives the message servlets end to end over real HTTP. Each test starts the host on a free port
 * with empty SMS and contacts tables, seeds rows directly through the ContentResolver, calls a
 * servlet, and then checks both the reply and the rows left in the provider. The helpers build on
 * each other: http sends a request and asserts status 200, get builds the query string, list reads
 * the "mata" array of MessageList, and column pulls one field from each listed item. Every call
 * must therefore answer 200, so servlet errors show up only as a "-1" body.
 */
package cn.quavilix.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mortbay.ijetty.IJettyHost;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSmsManager;

/** The jobs over HTTP, through web.xml, on the i-Jetty stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	/**
	 * Epoch milliseconds parsed by the servlets' own parseDate, so the "dt" strings the servlets
	 * return match the seed times. Seed rows sit 1000 ms apart from this value.
	 */
	private static final long DAY1 = BaseServlet.parseDate("2026-01-01 10:00:00");
	private Server server;
	private ContentResolver resolver;
	/**
	 * Content-Disposition of the latest response, kept by http so the export test can read the
	 * file name after get returns; it is null when the server sent none.
	 */
	private String lastDisposition;

	@Before
	public void startHost() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through IJettyHost.port on
		// every request. Each start sets up fresh providers on in-memory databases, so no rows
		// carry over between tests.
		server = IJettyHost.start(0);
		// This is the same application's resolver that the host hands the servlets, so rows
		// inserted here are the rows the servlets read.
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	@After
	public void stopHost() throws Exception {
		// The host's lifecycle listener shuts both providers down when the server stops, closing
		// their databases.
		server.stop();
	}

	/**
	 * Sends a GET, or a POST when body is non-null, because setDoOutput switches HttpURLConnection
	 * to POST. It asserts status 200 and returns the reply decoded as UTF-8. Any other status
	 * fails the test before the body is read.
	 */
	private String http(String pathAndQuery, String contentType, byte[] body) throws Exception {
		URL url = new URL("http://127.0.0.1:" + IJettyHost.port(server) + "/" + pathAndQuery);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body);
			}
		}
		assertEquals(200, connection.getResponseCode());
		lastDisposition = connection.getHeaderField("Content-Disposition");
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			return bytes.toString(StandardCharsets.UTF_8);
		}
	}

	/**
	 * Takes name/value pairs in order, so params must have even length or the i + 1 access throws.
	 * Only values are URL-encoded as UTF-8, and a trailing "&" is always left. For example,
	 * ("MessageSend", "number", "1,2") requests MessageSend?number=1%2C2&.
	 */
	private String get(String servlet, String... params) throws Exception {
		StringBuilder query = new StringBuilder(servlet).append("?");
		for (int i = 0; i < params.length; i += 2) {
			query.append(params[i]).append("=").append(URLEncoder.encode(params[i + 1], "UTF-8")).append("&");
		}
		return http(query.toString(), null, null);
	}

	/**
	 * Returns only the "mata" array of the MessageList reply. A reply without that key gives null,
	 * and a reply that is not a JSON object fails the cast.
	 */
	private JSONArray list(String... params) throws Exception {
		return (JSONArray) ((JSONObject) JSONValue.parse(get("MessageList", params))).get("mata");
	}

	/** "field" of each listed message, newest first. */
	private static List<Object> column(JSONArray items, String field) {
		// Keeps the array's order, so an equality check on the result also checks the servlet's
		// sort order; an item without the field contributes null.
		List<Object> values = new ArrayList<Object>();
		for (Object item : items) {
			values.add(((JSONObject) item).get(field));
		}
		return values;
	}

	private String sms(String folder, String address, String body, long date, int read) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		values.put("date", date);
		values.put("read", read);
		return resolver.insert(Uri.parse("content://sms/" + folder), values).getLastPathSegment();
	}

	/**
	 * The host's contacts provider takes this insert as a plain row. Lookups then match on the
	 * last eleven characters, so "+8613800138000" finds this "13800138000".
	 */
	private void contact(String number, String name) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.PhoneLookup.NUMBER, number);
		values.put(ContactsContract.PhoneLookup.DISPLAY_NAME, name);
		resolver.insert(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, values);
	}

	/**
	 * Counts rows under BaseServlet.smsUri without going through the servlets, to see what they
	 * actually changed; a null selection counts every row.
	 */
	private int count(String selection, String... args) {
		try (Cursor cursor = resolver.query(BaseServlet.smsUri, null, selection, args, null)) {
			return cursor.getCount();
		}
	}

	/** Two unread from Alice (+86...), one read from 10086, one sent to Alice. */
	private void seed() {
		contact("13800138000", "Alice");
		// The inbox rows carry the +86 prefix and the sent row does not, so the tests check that
		// the servlets treat both forms as one number.
		sms("inbox", "+8613800138000", "hello there", DAY1, 0);
		sms("inbox", "10086", "your bill", DAY1 + 1000, 1);
		sms("inbox", "+8613800138000", "lunch today?", DAY1 + 2000, 0);
		sms("sent", "13800138000", "yes, lunch", DAY1 + 3000, 1);
	}

	@Test
	public void catalogueCountsFoldersAndGroupsConversations() throws Exception {
		seed();
		JSONArray cata = (JSONArray) ((JSONObject) JSONValue.parse(get("MessageDirList"))).get("cata");
		// Only the counts of the first six catalogue entries are checked, by position. The seed
		// gives 2 unread, 3 inbox, 1 sent and 4 messages in all.
		assertEquals(List.of("0", "2", "3", "1", "4", "0"), column(cata, "num").subList(0, 6));
		// Entries after the first six are conversations. Alice's two +86 inbox rows and her sent
		// row make one conversation and 10086 another, so there are exactly two. Their order is
		// not fixed, hence contains and indexOf.
		List<Object> titles = column(cata, "tt").subList(6, cata.size());
		assertEquals(2, titles.size());
		assertTrue(titles.contains("Alice") && titles.contains("10086"));
		JSONObject alice = (JSONObject) cata.get(6 + titles.indexOf("Alice"));
		assertEquals("3", alice.get("num"));
		assertEquals("listtype=contact&value=13800138000", alice.get("url"));
	}

	@Test
	public void folderListsNewestFirstFiftyAPage() throws Exception {
		seed();
		JSONArray inbox = list("listtype", "folder", "value", "inbox");
		// Newest first: DAY1 + 2000, then + 1000, then DAY1.
		assertEquals(List.of("lunch today?", "your bill", "hello there"), column(inbox, "bd"));
		JSONObject newest = (JSONObject) inbox.get(0);
		assertEquals("Alice", newest.get("nm"));
		assertEquals("13800138000", newest.get("ads"));
		assertEquals("2026-01-01 10:00:02", newest.get("dt"));
		// tp and rd come back as strings: "1" for a received message and "0" for unread.
		assertEquals("1", newest.get("tp"));
		assertEquals("0", newest.get("rd"));
		assertEquals(List.of("yes, lunch"), column(list("listtype", "folder", "value", "sent"), "bd"));
		// unread holds Alice's two unread inbox rows, and all holds every one of the four rows.
		assertEquals(2, list("listtype", "folder", "value", "unread").size());
		assertEquals(4, list("listtype", "folder", "value", "all").size());
		// st=1 over four messages gives nothing, which fits st as a zero-based page of fifty rows:
		// page 1 would start at row 50.
		assertEquals(0, list("listtype", "folder", "value", "all", "st", "1").size());
	}

	@Test
	public void openingAConversationListsItAndMarksItRead() throws Exception {
		seed();
		JSONArray alice = list("listtype", "contact", "value", "13800138000");
		assertEquals(List.of("yes, lunch", "lunch today?", "hello there"), column(alice, "bd"));
		// Listing a conversation also marks it read. Alice held both unread rows, so afterwards no
		// row has read=0.
		assertEquals(0, count("read=0"));
	}

	@Test
	public void searchFindsBodiesHoldingTheKeyword() throws Exception {
		seed();
		// Only bodies containing "lunch" match, newest first.
		assertEquals(List.of("yes, lunch", "lunch today?"), column(list("listtype", "search", "value", "lunch"), "bd"));
	}

	@Test
	public void sendSendsToEachNumberAndStoresInSent() throws Exception {
		contact("13800138000", "Alice");
		// The empty entry after the last comma and "bad number" are passed over, and the answer is
		// still "1". "@#@" is replaced per recipient: by the contact name for a known number,
		// otherwise by "<^~^>", as the stored bodies show.
		assertEquals("1", get("MessageSend", "number", "+8613800138000,10086,bad number,", "message", "hi @#@"));
		JSONArray sent = list("listtype", "folder", "value", "sent");
		assertEquals(2, sent.size());
		assertTrue(column(sent, "ads").containsAll(List.of("13800138000", "10086")));
		assertTrue(column(sent, "bd").containsAll(List.of("hi Alice", "hi <^~^>")));

		String longText = "x".repeat(200);
		// 200 ASCII characters exceed one 160-character message, so the text is sent as parts (153
		// + 47 under the host's divideMessage). Joining the parts must give back the text.
		assertEquals("1", get("MessageSend", "number", "10086", "message", longText));
		ShadowSmsManager sms = Shadow.extract(SmsManager.getDefault());
		assertEquals(longText, String.join("", sms.getLastSentMultipartTextMessageParams().getParts()));
		// Two rows from the first send plus one for the long text: it is stored as a single row,
		// not one row per part.
		assertEquals(3, count("type=2"));
	}

	@Test
	public void markReadAndUnread() throws Exception {
		String id = sms("inbox", "10086", "a", DAY1, 0);
		String other = sms("inbox", "10086", "b", DAY1, 0);
		// messageId takes a comma list, trailing comma allowed; without read the rows are marked
		// read.
		assertEquals("1", get("MessageSetReaded", "messageId", id + "," + other + ","));
		assertEquals(0, count("read=0"));
		// read=0 marks a row unread again and touches only the given id.
		assertEquals("1", get("MessageSetReaded", "messageId", id, "read", "0"));
		assertEquals(1, count("read=0 and _id=?", id));
	}

	@Test
	public void deleteByIdsContactAndFolder() throws Exception {
		seed();
		String id = sms("inbox", "10010", "x", DAY1, 1);
		// Deleting by id with a trailing comma removes just that row and leaves the four seeded
		// rows.
		assertEquals("1", get("MessageRemove", "deletetype", "id", "value", id + ","));
		assertEquals(4, count(null));
		// Deleting by contact removes the whole conversation under 13800138000, covering both the
		// +86 inbox rows and the sent row, which leaves only the bill.
		assertEquals("1", get("MessageRemove", "deletetype", "contact", "value", "13800138000"));
		assertEquals(List.of("your bill"), column(list("listtype", "folder", "value", "all"), "bd"));

		seed();
		// Before this call there are five rows: the earlier bill plus a new seed. Deleting inbox
		// removes all four inbox rows and leaves only the sent reply.
		assertEquals("1", get("MessageRemove", "deletetype", "folder", "value", "inbox"));
		assertEquals(List.of("yes, lunch"), column(list("listtype", "folder", "value", "all"), "bd"));
		sms("inbox", "10086", "unread one", DAY1, 0);
		// Only the unread row just added goes; the read sent row stays.
		assertEquals("1", get("MessageRemove", "deletetype", "folder", "value", "unread"));
		assertEquals(List.of("yes, lunch"), column(list("listtype", "folder", "value", "all"), "bd"));
		sms("inbox", "10086", "unread one", DAY1, 0);
		assertEquals("1", get("MessageRemove", "deletetype", "folder", "value", "sent"));
		assertEquals(List.of("unread one"), column(list("listtype", "folder", "value", "all"), "bd"));
		// all empties the table.
		assertEquals("1", get("MessageRemove", "deletetype", "folder", "value", "all"));
		assertEquals(0, count(null));
	}

	@Test
	public void exportWritesTheCsvForAFolderOrANumber() throws Exception {
		seed();
		String csv = get("MessageExport", "type", "inbox");
		// The regex only checks the shape Message-<type>-<digits and dashes>.txt, not the exact
		// stamp.
		assertTrue(lastDisposition, lastDisposition.matches("attachment;filename=\"Message-inbox-[-0-9]+\\.txt\""));
		// String.split drops trailing empty strings, so a final CRLF adds no element. The inbox
		// export gives the title row plus three rows, four in all.
		String[] lines = csv.split("\r\n");
		assertEquals("序号,电话号码,短信内容,短信时间,发送|接收,已读|未读,联系人", lines[0]);
		// Rows are numbered from 1, newest first. The contact column stays empty even though
		// 13800138000 has a contact.
		assertEquals("1,13800138000,lunch today?,2026-01-01 10:00:02,接收,未读,", lines[1]);
		assertEquals("2,10086,your bill,2026-01-01 10:00:01,接收,已读,", lines[2]);
		assertEquals(4, lines.length);
		String fileName = lastDisposition.replaceAll(".*filename=\"|\"", "");
		// The same CSV is also written under BaseServlet.messageDir with the name given in the
		// header.
		assertEquals(csv, Files.readString(new File(BaseServlet.messageDir, fileName).toPath()));

		String[] alice = get("MessageExport", "type", "13800138000").split("\r\n");
		// Exporting by a number takes the whole conversation, sent row included. The body's comma
		// comes out full-width, which keeps the row at seven columns.
		assertEquals("1,13800138000,yes， lunch,2026-01-01 10:00:03,发送,已读,", alice[1]);
		assertEquals(4, alice.length);
	}

	@Test
	public void importAddsEachLineAndSkipsMalformedOnes() throws Exception {
		// The title row and the row "3,broken line" are not stored. The row of type 3, neither 发送
		// nor 接收, is stored anyway. The row whose body has a comma splits into eight fields yet is
		// stored as "Hi, there".
		String csv = "序号,电话号码,短信内容,短信时间,发送|接收,已读|未读,联系人\r\n"
				+ "1,13900139000,first,2026-02-01 08:00:00,接收,未读,\r\n"
				+ "2,13900139000,reply,2026-02-01 09:00:00,发送,已读,我\r\n"
				+ "3,broken line\r\n"
				+ "4,10086,bill,2026-02-02 08:00:00,接收,已读,\r\n"
				+ "5,10010,a draft,2026-02-03 08:00:00,3,已读,\r\n"
				+ "6,95588,Hi, there,2026-01-31 08:00:00,接收,已读,\r\n";
		// Builds the multipart/form-data body by hand, with one file part; the closing delimiter
		// is the boundary followed by "--".
		String boundary = "----boundary7MA4YWxk";
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"backup.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\n" + csv + "\r\n--" + boundary + "--\r\n";
		assertEquals("1", http("MessageImport", "multipart/form-data; boundary=" + boundary,
				body.getBytes(StandardCharsets.UTF_8)));

		JSONArray inbox = list("listtype", "folder", "value", "inbox");
		// Listed by date rather than file order: 02-02, then 02-01, then 01-31.
		assertEquals(List.of("bill", "first", "Hi, there"), column(inbox, "bd"));
		assertEquals(List.of("10086", "13900139000", "95588"), column(inbox, "ads"));
		assertEquals(List.of("2026-02-02 08:00:00", "2026-02-01 08:00:00", "2026-01-31 08:00:00"), column(inbox, "dt"));
		// 已读 becomes read 1 and 未读 becomes 0.
		assertEquals(List.of("1", "0", "1"), column(inbox, "rd"));
		JSONObject reply = (JSONObject) list("listtype", "folder", "value", "sent").get(0);
		assertEquals("reply", reply.get("bd"));
		assertEquals("1", reply.get("rd"));
		// The received row and the sent reply for 13900139000 share one thread_id, as the provider
		// keeps one thread per address.
		try (Cursor threads = resolver.query(BaseServlet.smsUri, new String[] { "distinct thread_id" },
				"address=?", new String[] { "13900139000" }, null)) {
			assertEquals(1, threads.getCount());
		}
		assertEquals(1, count("address=?", "10010"));
		// Five of the six data rows are stored: all but the broken one.
		assertEquals(5, count(null));
	}

	@Test
	public void wrongInputAnswersMinusOne() throws Exception {
		seed();
		// Each call lacks a parameter or holds a bad value (no message, no number, no type, no
		// multipart body, no value, an unknown deletetype, a name instead of a number, an unknown
		// folder, an id that matches nothing, a non-digit id list). Each must answer "-1" with
		// status 200.
		assertEquals("-1", get("MessageSend", "number", "10086"));
		assertEquals("-1", get("MessageSend", "message", "hi"));
		assertEquals("-1", get("MessageExport"));
		assertEquals("-1", get("MessageImport"));
		assertEquals("-1", get("MessageRemove", "deletetype", "id"));
		assertEquals("-1", get("MessageRemove", "deletetype", "thread", "value", "1"));
		assertEquals("-1", get("MessageRemove", "deletetype", "contact", "value", "Alice"));
		assertEquals("-1", get("MessageRemove", "deletetype", "folder", "value", "drafts"));
		assertEquals("-1", get("MessageRemove", "deletetype", "id", "value", "12345"));
		assertEquals("-1", get("MessageRemove", "deletetype", "id", "value", "1,2x"));
		assertEquals("-1", get("MessageSetReaded", "read", "1"));
		assertEquals("-1", get("MessageSetReaded", "messageId", "1;drop"));
		assertEquals("-1", get("MessageSetReaded", "messageId", "12345"));
		// None of the rejected calls changed the four seeded rows.
		assertEquals(4, count(null));
	}

	@Test
	public void wrongListRequestsAnswerAnEmptyList() throws Exception {
		seed();
		// Unknown list requests, including one with no parameters, give an empty "mata" array
		// rather than "-1".
		assertEquals(0, list("listtype", "contact", "value", "Alice").size());
		assertEquals(0, list("listtype", "folder", "value", "drafts").size());
		assertEquals(0, list("listtype", "thread", "value", "1").size());
		assertEquals(0, list().size());
	}
}
