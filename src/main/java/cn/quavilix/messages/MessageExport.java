/*
 * Exports messages as a CSV download. doPost turns the type parameter into a WHERE condition, and
 * buildExportText renders every matching message as CSV text in memory. A MessageFileWriter thread
 * receives that text; the request blocks on join, then streams the file named by the writer's
 * filePath back as an attachment. Failures answer "-1" instead of a file.
 */
package cn.quavilix.messages;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import cn.quavilix.messages.model.ExportRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MessageExport extends BaseServlet {
	private static final long serialVersionUID = 1L;

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		res.setCharacterEncoding("utf-8");
		res.setContentType("application/OCTET-STREAM;charset=utf-8");
		res.setStatus(HttpServletResponse.SC_OK);
		//前台传来的参数
		String type=req.getParameter("type");
		if(!TextUtils.isEmpty(type)){
			String condition="";
			// Known folder names map to fixed conditions. Any other value is treated as part of a
			// phone number and matched anywhere in address, with single quotes doubled so the
			// literal stays closed: a'b becomes address like '%a''b%'.
			if("all".equalsIgnoreCase(type)){
				condition="1 = 1";
			}else if("unread".equalsIgnoreCase(type)){
				condition="read = 0 ";
			}else if("inbox".equalsIgnoreCase(type)){
				condition="type = 1 ";
				}else if("sent".equalsIgnoreCase(type)){
					condition="type = 2 ";
			}else{
				//type是电话
				condition="address like '%"+type.replace("'", "''")+"%'";
			}
			
			//写文件的线程
			MessageFileWriter messageFileWriter = new MessageFileWriter(BaseServlet.messageDir , buildExportText(condition),context,type);
			messageFileWriter.start();
			
			try {
				// join makes the request wait until the writer thread ends, so filePath is read
				// only afterwards. An interrupt returns without a body.
				messageFileWriter.join();
			} catch (InterruptedException e) {
				Log.e("ex", "--InterruptedException "+e);
				return ;
			}
			
			//从文件中读取生成的短信备份
			try {
				File exportFile = new File(messageFileWriter.filePath);
				res.addHeader("content-type","application/OCTET-STREAM;charset=utf-8"	);               
				// The file name is URL-encoded as UTF-8 for the header.
				res.addHeader("Content-Disposition","attachment;filename=\""+URLEncoder.encode(exportFile.getName(),"utf-8")+"\"");
				
				InputStream is = new FileInputStream(exportFile);
				
				ServletOutputStream os	=	res.getOutputStream();
				int len		=	0;
				byte buffer[]	=	new byte[1024];
				//将短信流写入http返回体
				try {
					// Copies in 1024-byte chunks, flushing each one, until read returns -1.
					while((len=is.read(buffer))!=-1){
						os.write(buffer,0,len);
						os.flush();
					}
				} finally {
					is.close();
				}
				os.close();
			} catch (IOException e) {
				Log.e("ex", "e="+e+"in messages");
				res.setContentType("application/json;charset=utf-8");
				PrintWriter writer=res.getWriter();
				writer.print("-1");
				writer.flush();
			}
		}else{
			Log.d("messages", "export messages error,the type is null;type="+type);
			PrintWriter writer=res.getWriter();
			writer.print("-1");
			writer.flush();
		}
	
	}
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
			 {
		this.doPost(req, res);
	}
	
	private String buildExportText(String condition){
		StringBuffer stringBuffer=new StringBuffer();
		ExportRecord titleLine=new ExportRecord();
		titleLine.index="序号";
		titleLine.number="电话号码";
		titleLine.contact="联系人";
		titleLine.read="已读|未读";
		titleLine.type="发送|接收";
		titleLine.body="短信内容";
		titleLine.time="短信时间";
		
		// The header row goes first, and the importer skips line one for that reason.
		stringBuffer.append(titleLine.toCsvLine()).append("\r\n");
		Cursor cursor = contentResolver.query(BaseServlet.smsUri,
					messageColumns,condition,null,BaseColumns._ID+" desc");
		if (cursor != null) {
			// Rows come newest _id first, and fields are read by their index in messageColumns.
			int count=cursor.getCount();
			if (cursor.moveToFirst() ) {
				for (int i = 0; i <count; i++) {
					cursor.moveToPosition(i);
					ExportRecord rcd=new ExportRecord();
					String threadId=cursor.getString(1);
					String  address=cursor.getString(2);
					// An empty address falls back to the thread's recipient address.
					if(TextUtils.isEmpty(address)){
						address=BaseServlet.getThreadAddress(threadId);
					}
					// The index is 1-based, so row 0 becomes "1".
					rcd.index=(1+i)+"";
					rcd.number=BaseServlet.lastElevenDigits(address);
					String contactName = cursor.getString(3);
					contactName = TextUtils.isEmpty(contactName)?"":contactName;
					// Commas become full-width commas and line breaks are replaced, so a value
					// never adds a CSV field or record. read and type stay as the raw numeric
					// strings.
					rcd.contact =contactName.replaceAll(",", "，").replaceAll("\n", "。") ;
					rcd.read=cursor.getString(7);
					rcd.type=cursor.getString(6);
					rcd.body=cursor.getString(5).replaceAll(",", "，").replaceAll("\r|\n", " ").replaceAll("\"|'", "“");
					rcd.time=formatDate((cursor.getLong(4))) ;
					stringBuffer.append(rcd.toCsvLine());
					stringBuffer.append("\r\n");
				}
			}
			cursor.close();
			cursor=null;
		}
		return	stringBuffer.toString();
	}
	

}
