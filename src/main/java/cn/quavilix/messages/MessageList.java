/*
 * Lists messages as JSON under "mata", 50 per page. listtype picks the source: "search" matches
 * body text, "contact" matches address, and "folder" uses queryFolder for all, unread, inbox or
 * sent. Each row becomes a ListItem with the contact name, the last eleven digits of the number, a
 * formatted date and an icon by type. Opening a contact also marks its messages read. Invalid
 * input yields the empty "mata" list, and POST delegates to GET.
 */
package cn.quavilix.messages;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.Telephony.Sms;
import android.text.TextUtils;
import android.util.Log;

import cn.quavilix.messages.model.ListItem;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONValue;

public class MessageList extends BaseServlet {
	/**
	 * Returned for rejected parameters and for a null cursor.
	 */
	private static String emptyResponse="{\"mata\":[]}";
	private static final long serialVersionUID = 1L;

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		res.setCharacterEncoding("utf-8");
		res.setContentType("application/json;charset=utf-8");
		res.setStatus(HttpServletResponse.SC_OK);
		PrintWriter writer=res.getWriter();
		String	listType		= req.getParameter("listtype");
		String	value			= req.getParameter("value");
		String	rf				= req.getParameter("rf");
		String	pageIndex		= req.getParameter("st");
		
		// st is a zero-based page index; a missing value means page 0.
		if(TextUtils.isEmpty(pageIndex)){
			pageIndex="0";
		}
		
		// Pages hold 50 rows: st=2 gives start 100, and "date desc limit 100,50" is appended as
		// the sort. A non-numeric st makes parseInt throw.
		int	start			= Integer.parseInt(pageIndex)*50;
		String ORDER_BY_DESC = "date desc limit "+start+","+50;
		Log.d("messages", "listtype="+listType+",value="+value+",rf="+rf+",st="+pageIndex+",ORDER_BY_DESC="+ORDER_BY_DESC);
		if("contact".equalsIgnoreCase(listType)||"folder".equalsIgnoreCase(listType)||"search".equalsIgnoreCase(listType)){
			Cursor cursor = null;
			if("search".equalsIgnoreCase(listType)){
				Log.d("messages", "---here is search---");
				List<ListItem> list=new ArrayList<ListItem>();
				cursor=searchMessages(value,ORDER_BY_DESC);
				// Search rows are not filtered by isPhoneNumber, unlike the contact and folder
				// rows below.
				while (cursor.moveToNext()) {
					String item_id=cursor.getString(0);
					// Rows with a null _id are skipped.
					if(!cursor.isNull(0)){
						ListItem listItem=new ListItem();
						String threadId=cursor.getString(1);
						String  number=cursor.getString(2);
						// An empty address falls back to the thread's recipient address.
						if(TextUtils.isEmpty(number)){
							number=BaseServlet.getThreadAddress(threadId);
						}
						listItem.id=item_id;
						listItem.name=BaseServlet.getContactName(number);
						listItem.type=cursor.getString(6);
						int type=cursor.getInt(6);
						// Type 1 (inbox) and type 2 (sent) get icons; other types leave icon
						// unset.
						if(type==Sms.MESSAGE_TYPE_INBOX){
							listItem.icon="ct_df_ic_me.png";//发来的
						}
						if(type==Sms.MESSAGE_TYPE_SENT){
							listItem.icon="ic_df_ms.png";//发出去的
						}
						
						listItem.address=BaseServlet.lastElevenDigits(number);
						listItem.place="";
						listItem.date=BaseServlet.formatDate(cursor.getLong(4));
						listItem.body=cursor.getString(5);
						listItem.read=cursor.getString(7);
						list.add(listItem);
					}
				}
				cursor.close();
				writer.print("{\"mata\":"+JSONValue.toJSONString(list)+"}");
				writer.flush();
				
				return;
			}
			List<ListItem> list=new ArrayList<ListItem>();
			if("contact".equalsIgnoreCase(listType)){
				// The value must look like a phone number before it is bound into the LIKE pattern
				// %value%.
				if(!BaseServlet.isPhoneNumber(value)){
					Log.e("messages", "listType is ------ contact ----- ,but the value is not a phoneNumber,it is :"+value);
					writer.print(emptyResponse);
					return;
				}
				cursor	=	contentResolver.query(smsUri, 
										messageColumns,
										"address like ?", 
										new String[]{"%"+value+"%"},
										ORDER_BY_DESC);
				
			}else if ("folder".equalsIgnoreCase(listType)) {
				// Only the four folder names reach queryFolder.
				if("all".equalsIgnoreCase(value)||"unread".equalsIgnoreCase(value)||"inbox".equalsIgnoreCase(value)||"sent".equalsIgnoreCase(value)){
					cursor = queryFolder(value, ORDER_BY_DESC);
				}else{
					Log.e("messages", "listType is ------ folder ----- ,but the  value is not in (all、unread、inbox、sent),it is :"+value);
					writer.print(emptyResponse);
					return;
				}
			}
			if (cursor != null) {
				while(cursor.moveToNext()) {
					ListItem listItem=new ListItem();
					String  address=cursor.getString(2);
					// Rows without a phone-like address are dropped.
					if(TextUtils.isEmpty(address)||!BaseServlet.isPhoneNumber(address)){//address就是number
						continue;
					}
					listItem.id=cursor.getString(0);
					listItem.name=BaseServlet.getContactName(address);
					listItem.type=cursor.getString(6);
					int type=cursor.getInt(6);
					if(type==Sms.MESSAGE_TYPE_INBOX){
						listItem.icon="ct_df_ic_me.png";//发来的
					}
					if(type==Sms.MESSAGE_TYPE_SENT){
						listItem.icon="ic_df_ms.png";//发出去的
					}
					
					listItem.address=BaseServlet.lastElevenDigits(address);
					listItem.place="";
					listItem.date=BaseServlet.formatDate(cursor.getLong(4));
					listItem.body=cursor.getString(5);
					listItem.read=cursor.getString(7);
					list.add(listItem);
				}
				cursor.close();
				cursor=null;
				writer.print("{\"mata\":"+JSONValue.toJSONString(list)+"}");
				writer.flush();
				// Runs after the response is written, so the returned items still show the earlier
				// read values. The update pattern "%value" has no trailing wildcard, so it marks
				// only addresses ending with value, while the listing matched value anywhere.
				if("contact".equalsIgnoreCase(listType)){
					//看过了之后，将未读信息全部设置为已读
					ContentValues values = new ContentValues();  
					values.put("read", "1");
					int count = contentResolver.update(BaseServlet.smsUri, values, "address like ?", new String[]{"%"+value});
					Log.d("messages","update the msg of OneContact to readed, count ="+count);
				}
			}else{
				Log.e("messages", "msgCursor=null");
				writer.print(emptyResponse);
			}
			
		}else{
			Log.e("messages", "listType is not in(contact/folder),it is :"+listType);
			writer.print(emptyResponse);
		}
		
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
			 {
		this.doGet(req, res);
	}

}
