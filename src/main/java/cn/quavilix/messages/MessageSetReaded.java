package cn.quavilix.messages;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MessageSetReaded extends BaseServlet

{
  private static final long serialVersionUID = 1L;

  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    doPost(request, response);
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    response.setCharacterEncoding("utf-8");
    response.setContentType("application/json;charset=utf-8");
    response.setStatus(HttpServletResponse.SC_OK);
    PrintWriter writer = response.getWriter();
    String set_read = request.getParameter("read");
    String value = request.getParameter("messageId");
    Log.d("messages", ",value=" + value);

    //如果messageId为空，返回-1
    if(TextUtils.isEmpty(value)){
        writer.print("-1");
        return;
    }

    //如果没有传read，默认为1
    if((TextUtils.isEmpty(set_read))){
     set_read="1";
    }

        String  tempValue =   value.replaceAll(",","").trim();
        //如果value不是数字，返回-1
        if(!TextUtils.isDigitsOnly(tempValue)){
            Log.d("messages","setType is ------ id ----- :"+value);
            writer.print("-1");
            return;
        }

         //去掉多余的逗号
         value = value.replaceAll(",+", ",").replaceAll("^,", "");
         //去掉最后一个逗号
         if(value.endsWith(",")){
          tempValue = value.substring(0,value.length()-1);
         }else{
          tempValue = value;
         }


        ContentValues values = new ContentValues();
        values.put("read",set_read);
        int update = contentResolver.update(smsUri, values, "_id in ("+tempValue+")", null);
        //修改成功
        if(update!=0){
            writer.print("1");
            writer.flush();
         }else{
            //修改失败
           writer.print("-1");
         }
  }

}
