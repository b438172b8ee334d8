/*
 * Backs a live chat list: incoming JSON messages are parsed into ChatInfo entries held in one
 * static list capped at 60, and getView draws each entry either as a chat line or as a gift line
 * with an icon and a count. Tapping a sender's name opens a popup whose buttons set the isBlock
 * and blockType fields and then call sendToChatServer. That method builds a JSON command, and
 * sendJsonToServer frames it behind a 12-byte header and writes it to ChatServer's socket. Gift
 * icons are loaded by URL, and the loaded bitmaps are kept in maps.
 */
package com.ralvalor.anchortooldemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.anchortooldemo.R;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ListAdapter extends BaseAdapter
{
   /**
    * Static, so every adapter instance shows the same entries. addList keeps it at 60 entries at
    * most, and getView, initPopWindow and sendToChatServer all look entries up by list position.
    */
   private static List<ChatInfo>mList = new ArrayList<ChatInfo>();
   /**
    * Bitmaps loaded by setRoundImage, keyed by icon URL and reused when the loader reports a cache
    * hit.
    */
   public Map<String,Bitmap> maps = new HashMap<String,Bitmap>();

   private LayoutInflater mInflater;
   private Context mContext;
   /**
    * Row being filled by the current getView call; setAdminImage writes into it, so it points at
    * the right row only while getView runs.
    */
   ViewHolder holder = null;
   private PopupWindow popupWindow;
   /**
    * Written by the popup buttons just before sendToChatServer reads it: true sends blockuser with
    * blockType, false sends setadminreqbyuid.
    */
   private Boolean isBlock;
   private int blockType;
   private static final int ADMINISTRATOR = 10;
   /**
    * Same value as ADMINISTRATOR, so permission 10 reaches the CHAT_BLOCK case in setAdminImage.
    */
   private static final int CHAT_BLOCK = 10;
   private static final int ROOM_ADMIN = 20;
   private static final int ANCHOR = 30;
   private static final int SUPER_ADMIN = 40;
   /**
    * Header size of every outgoing packet: 2 marker bytes, 4 reserved bytes, 4 length bytes and 2
    * bytes carrying 10000.
    */
   private final int prefixLength = 12;
   private int chatMedalNameTextColor = 0xff6b6765;
// 等级常量
	private int[] imageDrawable = new int[] { R.drawable.ic_medal_01,
			R.drawable.ic_medal_02, R.drawable.ic_medal_03, R.drawable.ic_medal_04,
			R.drawable.ic_medal_05, R.drawable.ic_medal_06, R.drawable.ic_medal_07,
			R.drawable.ic_medal_08, R.drawable.ic_medal_09, R.drawable.ic_medal_10,
			R.drawable.ic_medal_11, R.drawable.ic_medal_12, R.drawable.ic_medal_13,
			R.drawable.ic_medal_14, R.drawable.ic_medal_15, R.drawable.ic_medal_16,
			R.drawable.ic_medal_17, R.drawable.ic_medal_18, R.drawable.ic_medal_19,
			R.drawable.ic_medal_20, R.drawable.ic_medal_21, R.drawable.ic_medal_22,
			R.drawable.ic_medal_23, R.drawable.ic_medal_24, };

   public ListAdapter(Context context)
   {
      super();
      mContext = context;
      // One inflater serves both the list rows and the popup layout.
      mInflater = LayoutInflater.from(context);
   }

   class ViewHolder
   {
      public LinearLayout mChatLayout;
      public ImageView mChatAdminImage;
      public ImageView mChatLevelFireworksImage;
      public ImageView mChatFansMedalImage;
      public TextView mChatFromName;
      public ImageView mChatVipImage;
      public TextView mChatContent;		
      public ImageView mGiftsNameImage;
      public TextView mGiftsCount;			
   
   }

   /**
    * The kind of message is told by cmdid length: 11 characters means a chat message with its
    * fields at the top level, and 8 means a gift with its fields under "data". Any other length
    * still adds an entry with only cmdid set. A missing required key throws JSONException before
    * addList runs, so that message is dropped. In the gift branch, ip and uid use opt calls, so
    * absent values fall back to defaults instead.
    */
   public static void addData(JSONObject json)
   {
      ChatInfo info = new ChatInfo();

      try
      {
       info.cmdid = json.getString("cmdid");
         if(info.cmdid.length()==11)
         {
         info.content = json.getString("content");
         info.fromname = json.getString("fromname");
         info.level = json.getInt("level");
         info.permission = json.getInt("permission");
         info.pos = json.getInt("pos");
         info.slevel = json.getInt("slevel");
         info.vlevel = json.getInt("vlevel");						
         info.ip = json.getString("ip");
         info.fromuid = json.getInt("fromuid");
         }
         if(info.cmdid.length()==8)
         {
        JSONObject dataJsonObject=json.getJSONObject("data");
			  info.fromname = dataJsonObject.getString("nickname");
			  info.level = dataJsonObject.getInt("level");
			  info.permission = dataJsonObject.getInt("permission");
			  info.pos = dataJsonObject.getInt("pos");
			  info.slevel = dataJsonObject.getInt("slevel");
			  info.vlevel = dataJsonObject.getInt("vlevel");
			  info.count = dataJsonObject.getInt("count");
			  info.type = dataJsonObject.getInt("type");// 礼物赠送方式
		    info.giftname = dataJsonObject.getString("name");
			  info.icon = dataJsonObject.getString("icon");
			  info.ip = dataJsonObject.optString("ip");
			  info.fromuid = dataJsonObject.optInt("uid");
         }
         addList(info);
      } 
      catch (JSONException e)
      { 
         e.printStackTrace();
      }
		  
   }

   /**
    * Synchronized so concurrent appends don't interleave. Once 60 entries are held, the oldest at
    * index 0 is removed before appending: the 61st message evicts the first and the size stays 60.
    */
   public static synchronized void addList(ChatInfo info)
    {
       if (mList.size() >= 60)
         {
            mList.remove(0);
            mList.add(info);
         } else
         {
            mList.add(info);
         }
    }

  public void setChatFansMedalTextColor(int color)
  {
  	chatMedalNameTextColor = color;
  }

  public void clearList()
  {
  	// Empties the static list, so every adapter instance loses its entries.
  	mList.clear();
  }
		
   @Override
   public int getCount()
   {
      return mList.size();
   }

   @Override
   public Object getItem(int i)
   {
      return mList.get(i);
   }

   @Override
   public long getItemId(int i)
   {
      // Position doubles as the id, so ids shift whenever the list drops its oldest entry.
      return i;
   }

   @Override
   public View getView(final int position, View convertView, ViewGroup parent)
   {
      // A new row is inflated and its views are cached in a ViewHolder tag; a recycled row reuses
      // its tag. Every visibility below is therefore set in both branches, to clear whatever the
      // previous entry left.
      if (convertView == null)
      {
         holder = new ViewHolder();
        	
         convertView = mInflater.inflate(R.layout.chat_listview, null);
         //聊天内容布局
         holder.mChatLayout = (LinearLayout) convertView.findViewById(R.id.chat_layout);
         //聊天管理员标示图标
         holder.mChatAdminImage = (ImageView) convertView.findViewById(R.id.chat_admin_img);
         //聊天等级烟花图标
         holder.mChatLevelFireworksImage = (ImageView)convertView.findViewById(R.id.chat_level_fireworks_img);
         //聊天勋章图标
         holder.mChatFansMedalImage = (ImageView) convertView.findViewById(R.id.chat_fans_medal_img);
         //聊天用户名
         holder.mChatFromName = (TextView) convertView.findViewById(R.id.chat_from_name);
         holder.mChatVipImage = (ImageView)convertView.findViewById(R.id.chat_vip_img);
         holder.mChatContent = (TextView) convertView.findViewById(R.id.chat_content);
         
         holder.mGiftsNameImage =(ImageView) convertView.findViewById(R.id.gifts_name_img);
         holder.mGiftsCount =(TextView) convertView.findViewById(R.id.gifts_count);
         		
         convertView.setTag(holder);
      } else
      {
         holder = (ViewHolder) convertView.getTag();
      }
     	 // A chat entry hides the gift icon and count; a gift entry shows them.
     	 if(mList.get(position).cmdid.length()==11)
     	 {
       holder.mGiftsNameImage.setVisibility(View.GONE);
       holder.mGiftsCount.setVisibility(View.GONE);
          	// setAdminImage works on the holder field, so it must run after holder is assigned
          	// above.
          	setAdminImage(mList.get(position).permission);
          	// pos 0 hides the fireworks icon; otherwise slevel becomes the drawable's level, which
          	// selects the image shown.
          	if(mList.get(position).pos==0)
          		holder.mChatLevelFireworksImage.setVisibility(View.GONE);
          	else 
          	{
          			holder.mChatLevelFireworksImage.setVisibility(View.VISIBLE);
          			holder.mChatLevelFireworksImage.setImageLevel(mList.get(position).slevel);
          	}
          	// Chat names get a full-width colon after them; gift names do not.
          	holder.mChatFromName.setText( mList.get(position).fromname+"：");
          	// The medal index is level minus one: level 1 shows ic_medal_01, and level 24 shows
          	// ic_medal_24, the last of the array's 24 entries.
          	if (mList.get(position).level == 0) 
					{
						holder.mChatFansMedalImage.setVisibility(View.GONE);
					} 
					else 
					{
						holder.mChatFansMedalImage.setVisibility(View.VISIBLE);
						holder.mChatFansMedalImage.setImageResource(imageDrawable[mList.get(position).level - 1]);
					}
		//显示VIP图标
      if (mList.get(position).vlevel==0) 
					{
						holder.mChatVipImage.setVisibility(View.GONE);
					} else 
					{
						holder.mChatVipImage.setVisibility(View.VISIBLE);
					}
          	holder.mChatContent.setText(mList.get(position).content);
     	 }else if(mList.get(position).cmdid.length()==8)
     	 {
       holder.mGiftsNameImage.setVisibility(View.VISIBLE);
       holder.mGiftsCount.setVisibility(View.VISIBLE);
          	setAdminImage(mList.get(position).permission);
          	if(mList.get(position).pos==0)
          	{
          			holder.mChatLevelFireworksImage.setVisibility(View.GONE);
          	}
          	else 
          	{
          			holder.mChatLevelFireworksImage.setVisibility(View.VISIBLE);
          			holder.mChatLevelFireworksImage.setImageLevel(mList.get(position).slevel);
          	}
          	holder.mChatFromName.setText( mList.get(position).fromname);
          	if (mList.get(position).level == 0) 
					{
						holder.mChatFansMedalImage.setVisibility(View.GONE);
					} 
					else 
					{
						holder.mChatFansMedalImage.setVisibility(View.VISIBLE);
						holder.mChatFansMedalImage.setImageResource(imageDrawable[mList.get(position).level - 1]);
					}
		//显示VIP图标
      if (mList.get(position).vlevel==0) 
					{
						holder.mChatVipImage.setVisibility(View.GONE);
					} 
					else 
					{
						holder.mChatVipImage.setVisibility(View.VISIBLE);
					}
       // Type 1 and type 2 choose between two gift sentences, each ending with the gift name.
       if(mList.get(position).type==1)
          		holder.mChatContent.setText("送给主播"+mList.get(position).giftname);
          	else if(mList.get(position).type==2)
          		holder.mChatContent.setText("通过发送弹幕送给主播"+mList.get(position).giftname);
          	// The gift icon loads asynchronously by URL through setRoundImage.
          	setRoundImage(holder.mGiftsNameImage,mList.get(position).icon);
          	// The count is prefixed with "x", so a count of 5 reads "x5".
          	holder.mGiftsCount.setText("x"+mList.get(position).count);
     	 }
     	
        // A new listener is attached every time the row is bound, so it captures the position this
        // row now shows.
        holder.mChatFromName.setOnClickListener(new OnClickListener()
      {
         @Override
         public void onClick(final View v)
         {	
         	// initPopWindow assigns a new popupWindow before it is shown, so the field is non-null
         	// here.
         	initPopWindow(position);
         	popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
         }
      });
      return convertView;
   }

   private void initPopWindow(final int position)
   {

      View popView = mInflater.inflate(R.layout.popupwindow_layout, null, false);
      // Full width, content height, and focusable so the popup takes input focus.
      popupWindow = new PopupWindow(popView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);

      TextView fromName = (TextView) popView.findViewById(R.id.block_from_name);
		
      fromName.setText("对 ‘" + mList.get(position).fromname + "’ 执行操作");
		
      TextView setAdmin = (TextView) popView.findViewById(R.id.set_admin);
      TextView blockToday = (TextView) popView.findViewById(R.id.block_today_chat);
      TextView blockForever = (TextView) popView.findViewById(R.id.block_forever_chat);
      TextView dismiss = (TextView) popView.findViewById(R.id.popupwindown_dismiss);

      setAdmin.setOnClickListener(new OnClickListener()
      {

         @Override
         public void onClick(View v)
         {

            // Each button sets the command fields before calling sendToChatServer, which reads
            // them, then dismisses the popup and clears the field.
            isBlock = false;
            sendToChatServer(position);
            if (popupWindow != null && popupWindow.isShowing())
            {
               popupWindow.dismiss();
               popupWindow = null;
            }
         }
      });

      blockToday.setOnClickListener(new OnClickListener()
      {

         @Override
         public void onClick(View v)
         {
            isBlock = true;
            // blockType 1 blocks for today and 2 blocks forever; it is sent as the "type" field.
            blockType = 1;
            sendToChatServer(position);
            if (popupWindow != null && popupWindow.isShowing())
            {
               popupWindow.dismiss();
               popupWindow = null;
            }
         }
      });

      blockForever.setOnClickListener(new OnClickListener()
      {

         @Override
         public void onClick(View v)
         {

            isBlock = true;
            blockType = 2;
            sendToChatServer(position);
            if (popupWindow != null && popupWindow.isShowing())
            {
               popupWindow.dismiss();
               popupWindow = null;
            }
         }
      });

      dismiss.setOnClickListener(new OnClickListener()
      {

         @Override
         public void onClick(View v)
         {

            if (popupWindow != null && popupWindow.isShowing())
            {
               popupWindow.dismiss();
               popupWindow = null;
            }
         }
      });

   }

   /**
    * Builds the command for the entry at position. A block includes uid, ip, name and the message
    * content; an admin request carries only uid, type and action.
    */
   protected void sendToChatServer(int position)
   {
      try
      {
         JSONObject object = new JSONObject();
         if (isBlock)
         {
            object.put("cmdid", "blockuser");
            object.put("type", blockType);
            object.put("action", 1);
            object.put("uid", mList.get(position).fromuid);
            object.put("ip", mList.get(position).ip);
            object.put("name", mList.get(position).fromname);
            object.put("msg", mList.get(position).content);
         } else
         {
            object.put("cmdid", "setadminreqbyuid");
            object.put("uid", mList.get(position).fromuid);
            // Sends ADMINISTRATOR, which is 10, as the requested role type.
            object.put("type", ADMINISTRATOR);
            object.put("action", 1);
         }

         sendJsonToServer(object);
      } catch (JSONException e)
      {

         e.printStackTrace();
      }

   }

   private void sendJsonToServer(JSONObject obj)
   {
      // With no socket, the pending ChatServer.asyncSocketBuffer is discarded and nothing is sent.
      if (ChatServer.getAsyncSocket() == null)
      {
         if (ChatServer.asyncSocketBuffer != null)
            ChatServer.asyncSocketBuffer = null;
      } else
      {
         byte[] body = obj.toString().getBytes();
         // The packet is the header plus the UTF-encoded body: a 300-byte body gives a 312-byte
         // packet, and bytes 6 to 9 then hold 0x2C, 0x01, 0x00, 0x00.
         byte[] packet = new byte[body.length + prefixLength];
         // Two fixed marker bytes open every packet.
         packet[0] = (byte) 0xCC;
         packet[1] = (byte) 0xBB;
         //发送保留字
         fromIntToByteArray(packet, 2, 4, 0);
         //发送当前数据包大小
         fromIntToByteArray(packet, 6, 4, body.length);
         if (obj.has("cmdid"))
         {
            // Bytes 10 and 11 first receive 10000 low byte first (0x10, 0x27), then the next line
            // overwrites them with ChatServer.shortToBytes(10000).
            fromIntToByteArray(packet, 10, 2, 10000);
            insertBytesToByteArray(packet, 10, ChatServer.shortToBytes(10000));
            // The body follows the header. Every command from sendToChatServer has cmdid, so it is
            // always copied.
            for (int i = 0; i < body.length; i++) {
                packet[i + prefixLength] = body[i];
            }
         }
          ByteBufferList buffer = new ByteBufferList(packet);
         // The socket is read again before writing rather than reusing the earlier result.
         if (ChatServer.getAsyncSocket() != null) {
             ChatServer.getAsyncSocket().write(buffer);
         }
      }
   }
   /**
    * Writes the low length bytes of src, least significant first: byte i gets src shifted right by
    * 8 times (i minus location). For example, src 300 with length 4 gives 0x2C, 0x01, 0x00, 0x00.
    */
   public void fromIntToByteArray(byte[] dest, int location, int length,
                                  int src) {
       for (int i = location; i < location + length; i++) {
           dest[i] = (byte) ((src >> (8 * (i - location))) & 0XFF);
       }
   }
   /**
    * Overwrites destBytes from beginPos with all of srcBytes; destBytes must have room up to
    * beginPos plus srcBytes.length.
    */
   public void insertBytesToByteArray(byte[] destBytes, int beginPos, byte[] srcBytes) {
       for (int i = beginPos; i < beginPos + srcBytes.length; i++) {
           destBytes[i] = srcBytes[i - beginPos];
       }
   }

   /**
    * Permissions 10 and 20 show the room-admin icon, 30 the anchor icon and 40 the super-admin
    * icon; any other value hides the admin image.
    */
   private void setAdminImage(int adminType)
   {
      switch (adminType)
      {
      case ROOM_ADMIN:
         holder.mChatAdminImage.setVisibility(View.VISIBLE);
         holder.mChatAdminImage.setImageResource(R.drawable.ic_admin_room);
         break;
      case CHAT_BLOCK:
         holder.mChatAdminImage.setVisibility(View.VISIBLE);
         holder.mChatAdminImage.setImageResource(R.drawable.ic_admin_room);
         break;
      case ANCHOR:
         holder.mChatAdminImage.setVisibility(View.VISIBLE);
         holder.mChatAdminImage.setImageResource(R.drawable.ic_anchor);
         break;
      case SUPER_ADMIN:
         holder.mChatAdminImage.setVisibility(View.VISIBLE);
         holder.mChatAdminImage.setImageResource(R.drawable.ic_admin_super);
         break;
      default:
         holder.mChatAdminImage.setVisibility(View.GONE);
         break;
      }
   }

  /**
   * If the helper reports a cache hit and maps holds this URL, the stored bitmap is shown first.
   * Any non-null loaded bitmap is then shown and stored under the URL, replacing the earlier one.
   */
  private void setRoundImage(final ImageView iview,final String url)
   {
       UrlImageViewHelper.setUrlDrawable(iview,url,new UrlImageViewCallback() { 
          @Override
          public void onLoaded(ImageView view, Bitmap loadedBitmap, String loadedUrl,boolean loadedFromCache) { 
         		if(loadedFromCache &&  maps != null && maps.get(url) != null)
						view.setImageBitmap(maps.get(url));
          	  if(loadedBitmap != null)
        		 {
        		view.setImageBitmap(loadedBitmap);
        		  maps.put(url,loadedBitmap);
        	  } 
          } 
      	});
    }
}
