/*
 * Serves the catalog for the message browser as JSON under "cata". It lists a folder-mode header,
 * four folders with live counts from countMessages, a conversation-mode header, then up to eight
 * recent numbers with their message counts. Each entry's url is a query string for the list
 * endpoint, and ids run from 0 upward in output order. GET and POST behave the same.
 */
package cn.quavilix.messages;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import cn.quavilix.messages.model.Contact;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONValue;

/**
 * 获取短信息目录
 *
 */
public class MessageDirList extends BaseServlet {
	private static final long serialVersionUID = 1L;

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
			{
			doGet(req, res);
	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		res.setCharacterEncoding("utf-8");
		res.setContentType("application/json;charset=utf-8");
		res.setStatus(HttpServletResponse.SC_OK);
		PrintWriter writer=res.getWriter();
		String rf=req.getParameter("rf");
		
		List<Contact>	catalogList	=	new ArrayList<Contact>();
		
		// Header rows carry "-#-#-" instead of a query string and have no count.
		Contact catalog0	=	new Contact();
		catalog0.title	=	"文件夹模式";
		catalog0.url	=	"-#-#-";
		catalog0.id		=	0+"";
		catalogList.add(catalog0);
		
		Contact catalog1	=	new Contact();
		catalog1.title	=	"未读短信";
		catalog1.count	=	countMessages("unread");
		catalog1.url	=	"listtype=folder&value=unread";
		catalog1.id		=	1+"";
		catalogList.add(catalog1);
		
		Contact catalog2	=	new Contact();
		catalog2.title	=	"收件箱";
		catalog2.count	=	countMessages("inbox");
		catalog2.url	=	"listtype=folder&value=inbox";
		catalog2.id		=	2+"";
		catalogList.add(catalog2);
		
		Contact catalog3	=	new Contact();
		catalog3.title	=	"已发送";
		catalog3.count	= countMessages("sent");
		catalog3.url	=	"listtype=folder&value=sent";
		catalog3.id		=	3+"";
		catalogList.add(catalog3);
		
		
		Contact catalog4	=	new Contact();
		catalog4.title	=	"全部短信";
		catalog4.count	= countMessages("all");
		catalog4.url	=	"listtype=folder&value=all";
		catalog4.id		=	4+"";
		catalogList.add(catalog4);
		
		Contact catalog5	=	new Contact();
		catalog5.title	=	"会话模式(最近8个)";
		catalog5.url	=	"-#-#-";
		catalog5.id		=	5+"";
		catalog5.count = 0;
		catalogList.add(catalog5);

			
		// 在selection中拼接group by,按号码后11位分组统计最近的8个会话
		Cursor cursor = getContentResolver().query(MessageDirList.smsUri,new String[]{"substr(address,-11,20) , count(_id)" + " as num "}
													,"type<3 ) group by ( substr(address,-11,20) ",null,"date desc limit 0, 8 ");
		// substr(address,-11,20) takes the last 11 characters, so "0012345678901" and
		// "12345678901" fall into one group. The unbalanced parentheses turn the selection into
		// WHERE (type<3) GROUP BY (...), and the LIMIT in the sort keeps 8 groups.
		if (cursor != null) {
			// Conversation ids start at 6, after the six fixed rows.
			int i	= 6;
			while(cursor.moveToNext()) {
				String number=cursor.getString(0);
				// Rows whose grouped value fails isPhoneNumber are skipped without using an id, so
				// ids stay contiguous.
				if (!TextUtils.isEmpty(number)&&BaseServlet.isPhoneNumber(number)) {
					int messageCount = cursor.getInt(1);
					Log.d("messages", "-------address="+number+",num="+messageCount);
					Contact contactItem	=	new Contact();
					String title = BaseServlet.getContactName(number);
					// With no matching contact, the title falls back to the trimmed number.
					if(TextUtils.isEmpty(title)){
						title=number.trim();
					}
					contactItem.title 	= title;
					contactItem.count 	= messageCount;
					contactItem.url 	= "listtype=contact&value="+number;
					contactItem.phone 	= number;
					contactItem.id		=	i+"";
					catalogList.add(contactItem);
				i++;
				}
			}
			try {
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			cursor=null;
		}
		
		writer.print("{\"cata\":"+JSONValue.toJSONString(catalogList)+"}");
		writer.flush();
	}

}
