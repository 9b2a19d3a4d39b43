package cn.quavilix.messages;

import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MessageRemove extends BaseServlet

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
    String deleteType = request.getParameter("deletetype");
    String value = request.getParameter("value");
    Log.d("messages", "deleteType=" + deleteType + ",value=" + value);

    //如果deleteType或者value为空，返回-1
    if((TextUtils.isEmpty(deleteType))||(TextUtils.isEmpty(value))){
        writer.print("-1");
        return;
    }

    //如果deleteType不是contact/folder/id之一，返回-1
    if(!("contact".equalsIgnoreCase(deleteType)||
         "folder".equalsIgnoreCase(deleteType)||
         "id".equalsIgnoreCase(deleteType)
        )){
            Log.d("messages","deleteType is not in(contact/folder/id),it is :"+deleteType);
            writer.print("-1");
            return;
        }

     //通过id删除短信
    if("id".equalsIgnoreCase(deleteType)){
        String  tempValue =   value.replaceAll(",","").trim();
        //如果value不是数字的话，是文件夹(代码SMS_D_n或名称)时调用type文件夹删除短信，否则返回-1
        if(!TextUtils.isDigitsOnly(tempValue)){
            if(!tempValue.matches("(?i)SMS_D_\\d+|all|unread|inbox|sent")){
                writer.print("-1");
                return;
            }
            Log.d("messages","deleteType is ------ id ----- ,but the  value is folder,it is :"+value);
            deleteFolder(tempValue,writer);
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

        int delete = contentResolver.delete(smsUri, "_id in ("+tempValue+")", null);
        //删除成功
        if(delete!=0){
            writer.print("1");
            writer.flush();
        }else{
           //删除失败 
            Log.d("messages", "deleteMsg failed");
            writer.print("-1");
        }
        return;
     }


    //根据联系人删除短信
    if("contact".equalsIgnoreCase(deleteType)){
        //如果不是数字，返回-1
        if(!TextUtils.isDigitsOnly(value)){
          Log.d("messages","deleteType is ------ contact ----- ,but the  value is not digit,it is :"+value);
          writer.print("-1");
        }else{
          String tempValue = lastElevenDigits(value);
          try {
               contentResolver.delete(smsUri, "address like '%"+tempValue+"'", null);
              writer.print("1");
              writer.flush();
          } catch (SQLiteException se) {
              //出错时返回-1
              writer.print("-1");
              writer.flush();
          }

        }
        return;
     }

    //根据文件夹删除本地短信
    if("folder".equalsIgnoreCase(deleteType)){
        //如果value不是4种文件夹中的任何一种，那么返回-1
        if(!( "all".equalsIgnoreCase(value)||
              "unread".equalsIgnoreCase(value)||
              "inbox".equalsIgnoreCase(value)||
              "sent".equalsIgnoreCase(value)
            )){
                  Log.d("messages","deleteType is ------ folder ----- ,but the  value is not in (all、unread、inbox、sent),it is :"+value);
                  writer.print("-1");
                  return;
            }else{
                //删除指定文件夹的短信
                deleteFolder(value,writer);
                return;
            }
         }

  }


  private static void deleteFolder(String value,PrintWriter writer){
    //其他值时删除全部
    String selection=null;
    //删除收件箱
    if(("SMS_D_2".equalsIgnoreCase(value))||"inbox".equalsIgnoreCase(value)){
         selection="type=1" ;
     }
   //删除已发送
    if(("SMS_D_3".equalsIgnoreCase(value))||"sent".equalsIgnoreCase(value)){
         selection="type=2" ;
     }
   //删除未读
    if(("SMS_D_1".equalsIgnoreCase(value))||"unread".equalsIgnoreCase(value)){
         selection="read=0" ;
     }

    contentResolver.delete(smsUri, selection, null);
    writer.print("1");
    writer.flush();
  }

}
