package belderen.controlbox.net;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import belderen.controlbox.net.Utils.Conectivity;
import belderen.controlbox.net.Utils.SessionManagment;
import belderen.controlbox.net.Utils.SoapHelper;
import belderen.controlbox.net.Utils.SqlHelper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class Activity_PodUpload_Lafuente extends AppCompatActivity {
    String NameSpace;
    String Url;

    ImageView imageViewMaster ;
    ImageButton btnUpload;
    LinearLayout conteninfo;
    ContentValues cv;
    Uri imageUri;
    Bitmap BitmapMaster;
    private String FinalName;
    SessionManagment SessionM; //Gestor de session

    private final int SELECT_PICTURE=300,PHOTO_CODE=200;


    private String CONTROL_BOX_UPLOAD_URL="https://files.example/appService/uploadfile.aspx";

    private String name="";
    Uri path=null;
    // The service method that records the picture, and the screen's title.
    String MethodName="InsertPODorSignatureLF";
    int Title=R.string.Upload_image_lafuente;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_pod);
        SessionM=new SessionManagment(this);

        name = getIntent().getStringExtra("GuideNumber").toUpperCase();
        Addview();
        ToolBar();

    }
  //Set objects view
    private void  Addview()
        {
            imageViewMaster = (ImageView)findViewById(R.id.ImgSelected);
            //Obtenemos el url de almacenamiento del web service desde el archivo string xml de values.
            NameSpace = getString(R.string.NameSpace_config);
            Url=getString(R.string.Server_config);
            btnUpload = (ImageButton)findViewById(R.id.UploadImageButton);
            conteninfo=(LinearLayout)findViewById(R.id.InfoBag);
            conteninfo.setVisibility(View.GONE);
        }
   //Poner la barra de titulo
    private void ToolBar()
        {
            TextView ButtonText=(TextView)findViewById(R.id.toolbar_title);
            ButtonText.setText(Title);
            Toolbar Toolbar =(Toolbar)findViewById(R.id.toolbar_upload_pod);
            Toolbar.setTitle("");
            Toolbar.setNavigationIcon(R.drawable.ic_back);
            setSupportActionBar(Toolbar);
            //realizar accion en el boton flecha
            Toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                    overridePendingTransition(R.anim.right_in, R.anim.right_out);
                    finish();
                }
            });
        }
    //msg info button upload
    private void ShowInfo(String msg, boolean isInfo)
        {
            TextView txtInfo= (TextView) findViewById(R.id.txtinfo);
            txtInfo.setText(msg);
            ImageView alerta=(ImageView)findViewById(R.id.imgalert);
            conteninfo.setVisibility(View.VISIBLE);
            if (isInfo)
                {alerta.setVisibility(View.GONE);}
            else
                {alerta.setVisibility(View.VISIBLE);}
            Handler handler = new Handler();
          //Se ejecuta despues de 5000 miliseconds
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    conteninfo.setVisibility(View.INVISIBLE);
                }
            }, 5000);
        }
    //funcion boton de upload
    public void ClickUploadFile(View v)
        {
            if (path != null)
                {
                    //verificar conectividad
                    if (Conectivity.IsConected(getApplicationContext()))
                        {
                            SaveArchives saveArchives= new SaveArchives();
                            saveArchives.execute();
                        }
                    else
                        {
                            String LastID=getIntent().getStringExtra("IdInsert");
                            SqlHelper sqlHelper = new SqlHelper(this);
                            //get path en formato real para mandar a la base de datos
                            String Path=getPathFromURI(path);
                            if (Path==null)
                                {
                                    ShowInfo(getString(R.string.PleaseUpload),false);
                                    return;
                                }
                            ShowInfo(getString(R.string.UpdateLocalUrl),true);
                            sqlHelper.UpdatePODpath(Path,LastID);
                        }

                }
            else
                {
                    ShowInfo(getString(R.string.Selec_image),false);
                }


        }
    //onclick boton back
    public void Clickback(View V)
        {
            onBackPressed();
        }

    //onclickgaleria
    public void Clickgallery(View v)
        {
            openGallery();
        }
    //onclickcamara
    public void ClickCamara(View v)
        {
            openCamera();
        }
    //Abrir camara
    private void openCamera()
        {
            cv = new ContentValues();
            cv.put(MediaStore.Images.Media.TITLE,"CB Picture");
            cv.put(MediaStore.Images.Media.DESCRIPTION,"From Camera");
            imageUri=getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,cv);
            //Prepara para tomar una foto
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT,imageUri);
            startActivityForResult(intent, PHOTO_CODE);

        }
    //Abrir galeria
    private void openGallery()
        {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            //muestra la seleccion de galeria para usar.
            startActivityForResult(Intent.createChooser(intent, getString(R.string.SelectImageApp)), SELECT_PICTURE);
        }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode==RESULT_OK){//se ha tomado el elemento
            switch(requestCode){
                case PHOTO_CODE:
                    try {
                        //obtenemos un mapa de bit desde la uri
                        BitmapMaster = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                        //Le asignamos el Uri a path
                        path= getImageUri(getApplicationContext(), BitmapMaster);
                        //colocamos la imagen en el espacio correspondiente.
                        imageViewMaster.setImageBitmap(ScaledBitmap(BitmapMaster));

                    }catch (Exception e){
                        e.printStackTrace();
                        ShowInfo(getString(R.string.Error_image),false);
                    }
                    break;
                case SELECT_PICTURE:
                    path=data.getData();//obtenemos el path de la imagen seleccionada
                    InputStream imageStream = null;
                    try {
                    imageStream = getContentResolver().openInputStream(path);
                    } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    }
                    BitmapMaster=BitmapFactory.decodeStream(imageStream);//Convertimos en mapadebits al stream de datos de la imagen
                    try {
                    if (imageStream != null) imageStream.close();
                    } catch (IOException e) {
                    e.printStackTrace();
                    }
                    if (BitmapMaster == null)
                        {
                            path = null;
                            ShowInfo(getString(R.string.Error_image),false);
                            break;
                        }
                    imageViewMaster.setImageBitmap(ScaledBitmap(BitmapMaster));                   //mostramos la imagen seleccionada
                    break;
                default:
                    ShowInfo(getString(R.string.Error_image),false);
                    break;
            }
        }
    }
 // escala el bitmap para que su lado mayor mida 960
    private Bitmap ScaledBitmap(Bitmap bitmapalfa)
        {
            int inWidth = bitmapalfa.getWidth();
            int inHeight = bitmapalfa.getHeight();
            int outWidth;
            int outHeight;
            if(inWidth > inHeight){
                outWidth = 960;
                outHeight = (inHeight * 960) / inWidth;
            } else {
                outHeight = 960;
                outWidth = (inWidth * 960) / inHeight;
            }
            return Bitmap.createScaledBitmap(bitmapalfa,outWidth,outHeight,true);

        }

    public String getPathFromURI(Uri contentUri) {
        String res = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        if(contentUri !=null) {
            Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (column_index >= 0) res = cursor.getString(column_index);
            }
            cursor.close();
        }
        return res;
    }
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    public void UploadToserver() {
        //get bitmap desde el image view
        Bitmap bitmap = ((BitmapDrawable) imageViewMaster.getDrawable()).getBitmap();
        //Obtenemos el nombre real de la ruta.
        String pathsel = getPathFromURI(path);
        if (pathsel==null)
            {
                ShowInfo(getString(R.string.PleaseUpload), false);
            }
        else
            {
                //the compressed copy that is uploaded goes to the app's cache, under the picture's name; the picture itself stays as taken
                File mySelectedFile = new File(getCacheDir(), new File(pathsel).getName());

                //declaramos stream de salida para escribir en el archivo
                FileOutputStream outputStream = null;

                try
                {
                    //inicializamos el output stream
                    outputStream = new FileOutputStream(mySelectedFile);
                    //comprimimos el bitmap y lo escribimos en el archivo
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);
                }catch (Exception e) {
                    e.printStackTrace();
                }finally {
                      if (outputStream != null) {
                                try {
                                //intentamos cerrar el stream de escritura
                                    outputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                          }
                }

                RequestParams newParams = new RequestParams();
                try {
                        //a los paramentros les asignamos el archivo, en la nomenclatura "imagen" que es el que el servidor utilizara para leer
                        newParams.put("imagen", mySelectedFile);

                    } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    }
                //asignamos los demas paramentros de la funcion como en este caso es el titulo, lo colocamos con la misma nomenclatura para que el servidor lo correlacione.
                newParams.put("titulo", FinalName);
                //inicializamos el objeto de cliente.
                AsyncHttpClient newClient = new AsyncHttpClient();
                newClient.post(CONTROL_BOX_UPLOAD_URL, newParams,new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                //mostramos la respuesta del servidor en el mensaje de informacion.
                                String response = new String(responseBody);
                                ShowInfo( getString(R.string.ImageSendToserver)+" "+response,true);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                ShowInfo( getString(R.string.NetWorkError),false);
                        }

                    });
            }



    }



    // The La Fuente method takes no company data.
    void PutCompanyData(HashMap<String, String> DataAndTags)
        {
        }

    private class SaveArchives extends AsyncTask<String, Integer, String> {

        ProgressDialog SaveAndUpload;

        @Override
        protected void onPreExecute()
            {
              //objeto dialogo de activacion.
                super.onPreExecute();
                SaveAndUpload=new ProgressDialog(Activity_PodUpload_Lafuente.this);
                SaveAndUpload.setMessage(getString(R.string.SavingImage));
                SaveAndUpload.setCancelable(false);
                SaveAndUpload.show();
                //Generamos el nombre final.
                final Long timestamp = System.currentTimeMillis() / 1000;//Tiempo en segundos
                final String nameComplement = timestamp.toString(); // Genera un TimeStamp a manera de key
                FinalName= "Imgcbm_"+name+"_"+nameComplement+".jpg"; //Nombre final del archivo a guardar
            }

        @Override
        protected String doInBackground(String... params)
            {
                HashMap<String, String> DataAndTags = new HashMap<String, String>();
                DataAndTags.put("nrogui",name);
                DataAndTags.put("archivo",FinalName);
                PutCompanyData(DataAndTags);
                final String Result = SoapHelper.WebServiceCallWithProperties(Url, MethodName, NameSpace, DataAndTags).getProperty(0).toString();
                return Result;
            }

        @Override
        protected void onPostExecute(String result)
            {
                super.onPostExecute(result);
                int ReturnFromCall=Integer.parseInt(result);
                if(ReturnFromCall == 0)
                    {
                        ShowInfo(getString(R.string.CheckWayBillNumber),false);
                    }
                else if (ReturnFromCall == 1)
                        {
                            ShowInfo(getString(R.string.FileUpdate),true);
                            UploadToserver();

                        }
                else //cualquier otro valor se muestra junto al mensaje de exito
                        {
                            ShowInfo(getString(R.string.SaveSuccess)+" "+result,true);
                            UploadToserver();
                    }
                SaveAndUpload.dismiss();
            }

        }


}
