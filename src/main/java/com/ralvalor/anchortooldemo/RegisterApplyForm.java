/*
 * Collects an anchor's application details on one screen and submits them in two stages. Tapping
 * either ID-card image opens the gallery, and onActivityResult resolves the picked path, shows the
 * image, checks its size and hands it to uploadIdCardPhoto. That method posts the file as
 * multipart data on a background thread and reports back through handler on the main thread. The
 * handler stores the returned file value in idCardFrontUrl or idCardBackUrl, chosen by
 * isIdCardFront. sendApply then posts those values with the text fields and the radio-driven
 * codes, and moves on to CompleteApply when the server answers code 0.
 */
package com.ralvalor.anchortooldemo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.example.anchortooldemo.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册流程，填写主播信息
 * 该activity操作:获取主播姓名、身份证号、是否境外等信息，跳转下activity
 */
public class RegisterApplyForm extends Activity{

    /**
     * Request code given to startActivityForResult for both ID-card pickers; onActivityResult
     * ignores results that carry any other code.
     */
    private final int IMAGE_OPEN = 1; // 打开图片标识
    /**
     * Byte limit, 2 × 1024 × 1024. The check is inclusive, so a 2,097,152-byte file is uploaded
     * and a 2,097,153-byte one only gets a toast.
     */
    private final long UPLOAD_PHOTO_MAX = 2097152; // 上传图片最大尺寸 2M
    /**
     * Milliseconds, used for both the connect timeout and the read timeout of the photo upload.
     */
    private final int TIME_OUT = 10000; // 超时时间
    private final String CHARSET = "UTF-8"; // 设置编码
    /**
     * These are the Message.what values sent from the upload thread to handler; they must stay
     * distinct because handleMessage switches on them.
     */
    private final int RESULT_FAILURE = 0; // 上传失败
    private final int RESULT_SUCCESS = 1; // 上传成功
    /**
     * Built once when the activity instance is created, so it carries whatever user token the
     * application held at that moment.
     */
    private final String UPLOAD_PHOTO_URL = "http://m.anchorsite.example/api/anchor/anchor.upload?sid="
                        + AnchorToolApplication.getAnchorInfo().userToken;

    /**返回*/
    private ImageView applyFormBack;
    /**上传相关信息介绍*/
    private TextView sampleExplain;
    /**主播姓名*/
    private EditText anchorNameEdit;
    /**主播性别*/
    private RadioButton anchorGenderMan;
    private RadioButton anchorGenderWoman;
    private RadioGroup anchorGenderGroup;
    /**主播联系QQ*/
    private EditText anchorQQEdit;
    /**是否境外*/
    private RadioButton isAbroadLiveYes;
    private RadioButton isAbroadLiveNo;
    private RadioGroup isAbroadGroup;
    /**开播游戏*/
    private RadioButton anchorLiveTypeGamer ;
    private RadioButton anchorLiveTypeMobileGames ;
    private RadioGroup anchorLiveTypeGroup ;
    /**身份证号*/
    private EditText idCardNumEdit;
    /**身份证照片*/
    private ImageView idCardPhotoFront;// 上传正面图片
    private ImageView idCardPhotoBack;// 上传反面图片
    /**
     * Set by the click listener before each gallery pick. It is read again in onActivityResult and
     * again when the upload reply reaches handler, to decide which side the image belongs to.
     */
    private Boolean isIdCardFront; // 判断是否是正面
    private String idCardFrontPath; // 正面图片的本地路径
    private String idCardBackPath; // 反面图片的本地路径
    /**
     * Filled only from an upload reply with code 0 and posted unchanged by sendApply; it stays
     * null until then.
     */
    private String idCardFrontUrl; // 正面图片的远端路径
    private String idCardBackUrl; // 反面图片的远端路径

    /**照片上传Loading*/
    private ProgressDialog dialog ;

    private Button registerApplyformNext;

    /**
     * One listener is shared by the back arrow, both photo images and the next button, and it
     * dispatches on the view id.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            switch (viewId) {
                case R.id.apply_form_back:
                    // Going back explicitly reopens CheckPhone and finishes this screen, instead
                    // of relying on the back stack.
                    Intent backIntent = new Intent(RegisterApplyForm.this, CheckPhone.class);
                    startActivity(backIntent);
                    finish();
                    break;
                case R.id.idcard_photos_front:
                    // 打开正面照
                    isIdCardFront = true;
                    Intent openSelectImageIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(openSelectImageIntent, IMAGE_OPEN);
                    break;
                case R.id.idcard_photos_back:
                    // 打开反面照
                    isIdCardFront = false;
                    Intent openSelectImageIntent1 = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(openSelectImageIntent1, IMAGE_OPEN);
                    break;
                case R.id.register_apply_form_next:
                    sendApply();// 填写主播信息(POST)
                    break;
            }
        }
    };
    /**
     * sendApply posts these starting values when the user never touches the matching radio group,
     * because the listeners below run only on a change.
     */
    private int gender = 2;//男：2  女：1
    private int isAbroad = 1;//是：1， 否：0
    private int gameId = 65;//端游：65  手游：28
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_apply_form);
        init();
    }


     /**
      * 初始化控件
      */
    private void init(){
        applyFormBack = (ImageView) findViewById(R.id.apply_form_back);
        applyFormBack.setOnClickListener(mClickListener);
        sampleExplain = (TextView) findViewById(R.id.upload_sample_explain);
        String sampleExplainHtml = getResources().getString(R.string.upload_sample_explain);
        // The explanation string is passed through Html.fromHtml, so any markup in it is rendered
        // rather than shown literally.
        sampleExplain.setText(Html.fromHtml(sampleExplainHtml));
        anchorNameEdit = (EditText) findViewById(R.id.anchor_name_edit);
        /**主播性别*/
        anchorGenderGroup = (RadioGroup)findViewById(R.id.anchor_gender_group);
        anchorGenderMan = (RadioButton)findViewById(R.id.anchor_gender_man);
        anchorGenderWoman = (RadioButton)findViewById(R.id.anchor_gender_woman);
        // Maps the checked button id to the numeric code that sendApply posts; any other id leaves
        // the previous value in place.
        anchorGenderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int radioBtnID =group.getCheckedRadioButtonId();
                if (radioBtnID==R.id.anchor_gender_man) {
                    gender =2;
                } else if (radioBtnID==R.id.anchor_gender_woman){
                    gender =1;
                }
            }
        });
        /**主播是否境外*/
        isAbroadGroup = (RadioGroup) findViewById(R.id.anchor_isabroad_group);
        isAbroadLiveYes = (RadioButton)findViewById(R.id.anchor_isabroad_yes);
        isAbroadLiveNo = (RadioButton)findViewById(R.id.anchor_isabroad_no);
        isAbroadGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int radiobtnID = group.getCheckedRadioButtonId();
                if (radiobtnID==R.id.anchor_isabroad_yes) {
                  isAbroad =1;
                } else if(radiobtnID==R.id.anchor_isabroad_no) {
                  isAbroad =0;
                }
            }
        });
        anchorQQEdit = (EditText) findViewById(R.id.anchor_qq_edit);
        /**开播游戏*/
        anchorLiveTypeGroup = (RadioGroup)findViewById(R.id.anchor_live_type_group);
        anchorLiveTypeGamer = (RadioButton)findViewById(R.id.anchor_live_type_gamer) ;
        anchorLiveTypeMobileGames = (RadioButton)findViewById(R.id.anchor_live_type_mobile_games) ;
        anchorLiveTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int radioBtnID = group.getCheckedRadioButtonId();
                if (radioBtnID== R.id.anchor_live_type_gamer) {
                   gameId =65;
                } else if (radioBtnID==R.id.anchor_live_type_mobile_games) {
                    gameId =28;
                }
            }
        });

        idCardNumEdit = (EditText) findViewById(R.id.idcard_number_edit);
        idCardPhotoFront = (ImageView) findViewById(R.id.idcard_photos_front);
        idCardPhotoFront.setOnClickListener(mClickListener);
        idCardPhotoBack = (ImageView) findViewById(R.id.idcard_photos_back);
        idCardPhotoBack.setOnClickListener(mClickListener);
        registerApplyformNext = (Button) findViewById(R.id.register_apply_form_next);
        registerApplyformNext.setOnClickListener(mClickListener);
    }


    /**
     * 成功调用相册后，获取路径，上传身份证照片
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result for another request code, leaves the form unchanged.
        if (resultCode == RESULT_OK && requestCode == IMAGE_OPEN) {
            Uri uri = data.getData();
            String openImageReturnValue;
            // Only URIs with an authority are resolved through the content resolver; a URI without
            // one is ignored, and nothing is shown or uploaded.
            if (!TextUtils.isEmpty(uri.getAuthority())) {
                // 查询选择图片
                Cursor cursor = getContentResolver().query(uri,
                                new String[] { MediaStore.Images.Media.DATA }, null, null, null);
                if (null == cursor) {
                    return;
                }
                // Reads the DATA column of the first row, which holds the file-system path used
                // both for decoding and for the upload File.
                cursor.moveToFirst();
                openImageReturnValue = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                cursor.close();
                // The extension check is a case-sensitive suffix test on the path, so "a.png"
                // passes while "a.PNG" gets the unsupported-format toast.
                if(openImageReturnValue != null && (openImageReturnValue.endsWith("jpg") || openImageReturnValue.endsWith("png")
                   || openImageReturnValue.endsWith("gif") || openImageReturnValue.endsWith("jpeg")
                   || openImageReturnValue.endsWith("bmp"))){
                   if (isIdCardFront) {
                       idCardFrontPath = openImageReturnValue;
                       // 展示图片
                       Bitmap idcardFrontBitmap = BitmapFactory.decodeFile(idCardFrontPath);
                       idCardPhotoFront.setImageBitmap(idcardFrontBitmap);
                       // 上传图片
                       File mFile = new File(idCardFrontPath);
                       // Only a file within UPLOAD_PHOTO_MAX starts an upload, and with it the
                       // blocking dialog.
                       if (mFile.length() <= UPLOAD_PHOTO_MAX) {
                           uploadIdCardPhoto(mFile);//上传身份证照片
                       } else {
                           Toast.makeText(this, "上传图片大小不能超过2M", Toast.LENGTH_SHORT).show();
                       }
                   } else {
                       idCardBackPath = openImageReturnValue;
                       // 展示图片
                       Bitmap idcardBackBitmap = BitmapFactory.decodeFile(idCardBackPath);
                       idCardPhotoBack.setImageBitmap(idcardBackBitmap);
                       // 上传图片
                       File mFile = new File(idCardBackPath);
                       if (mFile.length() <= UPLOAD_PHOTO_MAX) {
                           uploadIdCardPhoto(mFile);
                       } else {
                           Toast.makeText(this, "上传图片大小不能超过2M", Toast.LENGTH_SHORT).show();
                       }
                   }
               } else{
                   Toast.makeText(this, "图片格式不支持", Toast.LENGTH_SHORT).show();
               }
           }
       }
    }


    /**
     * 填写主播信息
     */
    protected void sendApply() {
        // The token is read at call time here, unlike UPLOAD_PHOTO_URL, which captured it when the
        // activity was created.
        String urlString = AnchorToolApplication.RALVALOR_REQUEST_HTTP + "api/anchor/anchor.apply?sid="
                            + AnchorToolApplication.getAnchorInfo().userToken;
        // Text fields are sent exactly as typed, with no trimming or emptiness check. The two
        // ID-card fields hold whatever handler last stored, or null if no upload has succeeded.
        RequestParams params = new RequestParams();
        params.put("realname", anchorNameEdit.getText().toString());
        params.put("gender", gender);
        params.put("isAbroad", isAbroad);
        params.put("qq", anchorQQEdit.getText().toString());
        params.put("gameId", gameId);
        params.put("idcardNum", idCardNumEdit.getText().toString());
        params.put("idcardFront", idCardFrontUrl);
        params.put("idcardBack", idCardBackUrl);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(urlString, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,Throwable error) {
                Toast.makeText(RegisterApplyForm.this, "信息提交失败，请重试。", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                try {
                    // The body is decoded as UTF-8 and must be a JSON object holding both
                    // "message" and "code". A missing key throws, which is caught below and ends
                    // in the generic failure toast.
                    String result = new String(responseBody,"UTF-8");
                    JSONObject json = new JSONObject(result);
                    String message = json.getString("message");
                    int code = json.getInt("code");
                    // Any non-zero code keeps the user on this screen and shows the server's own
                    // message text.
                    if (code == 0) { //信息提交成功
                         Toast.makeText(RegisterApplyForm.this, "信息提交成功。", Toast.LENGTH_SHORT).show();
                         Intent intent = new Intent(RegisterApplyForm.this,CompleteApply.class);
                         startActivity(intent);
                         finish();
                    } else {
                        Toast.makeText(RegisterApplyForm.this, message, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(RegisterApplyForm.this, "信息提交失败，请重试。", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 	上传照片
     */

    public void uploadIdCardPhoto(final File file) {
         // Each call replaces the dialog field with a new dialog, and handler dismisses whichever
         // one the field holds when the result arrives.
         dialog = new ProgressDialog(this);
         dialog.setTitle("提示消息");
         dialog.setMessage("正在上传，请稍后...");
         dialog.setCancelable(false);
         dialog.show();
         // The network I/O blocks, so it runs on a plain thread; its only way back to the UI is
         // the messages it posts to handler.
         new Thread() {
             String result = null;
             // A fresh random boundary is made for each upload. The Content-Type header declares
             // it bare, while the body lines prefix it with "--". For example, a boundary "b"
             // gives the line "--b" before the part and "--b--" after it.
             String BOUNDARY = UUID.randomUUID().toString();//随机生成边界值
             String PREFIX = "--";
             String LINE_END = "\r\n";
             String CONTENT_TYPE = "multipart/form-data";
             @Override
             public void run() {
                 try {
                     URL url = new URL(UPLOAD_PHOTO_URL);
                     HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                     conn.setReadTimeout(TIME_OUT);	// 读取超时时间
                     conn.setConnectTimeout(TIME_OUT); 	// 连接超时
                     conn.setDoInput(true); //允许输入流
                     conn.setDoOutput(true);	//允许输出流
                     conn.setUseCaches(false);//不允许使用缓存
                     conn.setRequestMethod("POST");//请求方法
                     conn.setRequestProperty("Charset", CHARSET);//设置编码
                     conn.setRequestProperty("connection", "keep-alive");
                     conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);//设置类型
                     if (file != null) {
                         /** 当文件不为空时执行上传      */
                         DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                         StringBuffer sb = new StringBuffer();
                         // The part header block is the opening boundary line, then a
                         // Content-Disposition naming form field "file" with the local file name,
                         // then a Content-Type line, then an empty line that separates the headers
                         // from the raw bytes.
                         sb.append(PREFIX).append(BOUNDARY).append(LINE_END);
                         /**
                          * 这里重点注意：
                          * name里面的值为服务器端需要key 只有这个key 才可以得到对应的文件
                          */
                         sb.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + LINE_END);
                         sb.append("Content-Type: image/pjpeg; charset=" + CHARSET + LINE_END);
                         sb.append(LINE_END);
                         // getBytes() with no argument encodes the header text in the platform
                         // default charset.
                         dos.write(sb.toString().getBytes());
                         InputStream is = new FileInputStream(file);
                         byte[] bytes = new byte[1024];
                         int len = 0;
                         try {
                             // Copies the image in 1024-byte chunks, writing only the len bytes
                             // actually read, so the last partial chunk is not padded.
                             while ((len = is.read(bytes)) != -1) {
                                 dos.write(bytes, 0, len);
                             }
                         } finally {
                             is.close();
                         }
                         // The CRLF that ends the file data must come before the closing boundary,
                         // whose trailing "--" marks the last part.
                         dos.write(LINE_END.getBytes());
                         byte[] endData = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
                         dos.write(endData);
                         dos.flush();
                         dos.close();
                         /**
                          * 获取响应码 200=成功 当响应成功，获取响应的流
                          */
                         int res = conn.getResponseCode();
                         if (res == HttpURLConnection.HTTP_OK) {
                             InputStreamReader input = new InputStreamReader(conn.getInputStream(), CHARSET);
                             StringBuffer response= new StringBuffer();
                             int ch ;
                             // Reads the decoded reply one character at a time, and the whole text
                             // travels to handler as msg.obj.
                             while ((ch = input.read()) != -1) {
                                 response.append((char) ch);
                             }
                             input.close();
                             result = response.toString();
                             Message msg = Message.obtain();
                             msg.obj = result;
                             msg.what = RESULT_SUCCESS;
                             handler.sendMessage(msg);
                         } else {
                             Message msg = Message.obtain();
                             msg.what = RESULT_FAILURE;
                             handler.sendMessage(msg);
                         }
                         conn.disconnect();
                     }
                 }catch (Exception e) {
                     Message msg = Message.obtain();
                     msg.what = RESULT_FAILURE;
                     handler.sendMessage(msg);
                     e.printStackTrace();
                 }
             }
         }.start();

    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may touch views, toasts and the dialog.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RESULT_FAILURE:
                    Toast.makeText(RegisterApplyForm.this, "上传失败，请重试。", Toast.LENGTH_SHORT).show();
                    // The dialog is dismissed on every path, including JSON errors, because the
                    // user cannot cancel it.
                    dialog.dismiss();
                    break;
                case RESULT_SUCCESS:
                    String resultMsg = (String) msg.obj;
                    try {
                        // A successful upload reply must be a JSON object whose "code" is 0 and
                        // whose "data" object holds "file". That string becomes the value
                        // sendApply later posts.
                        JSONObject jsonObj = new JSONObject(resultMsg);
                        int code = jsonObj.getInt("code");
                        if (code == 0) {
                            JSONObject dataObj = jsonObj.getJSONObject("data");
                            // The side is chosen from isIdCardFront as it stands when the reply
                            // arrives, not as it stood when the upload started.
                            if (isIdCardFront) {
                                idCardFrontUrl = dataObj.getString("file");
                            } else {
                                idCardBackUrl = dataObj.getString("file");
                            }
                            Toast.makeText(RegisterApplyForm.this, "上传成功", Toast.LENGTH_SHORT).show();
                        } else {
                            // A non-zero code leaves the previous URL for that side unchanged.
                            Toast.makeText(RegisterApplyForm.this, "上传失败", Toast.LENGTH_SHORT).show();
                        }
                        dialog.dismiss();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(RegisterApplyForm.this, "上传失败", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                    break;
            }
        }
    } ;

}
