/*
 * Launch screen that fades in the logo, waits two seconds, then sends the user on. If the stored
 * preferences file is missing, it opens Activity_Initial. If the file exists, CheckDateExpirec
 * compares today with the stored licence expiry date, and the screen either opens Activity_main or
 * deletes the file and opens Activity_Initial. Each route that navigates away calls finish(), so
 * the splash does not stay on the back stack.
 */
package belderen.controlbox.net;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import belderen.controlbox.net.Utils.SessionManagment;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Splash_screen extends AppCompatActivity
{

   ImageView logo;
    Animation fade_in;
    SessionManagment SessionM;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        logo =(ImageView) findViewById(R.id.imagelogo);
        fade_in = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.fade_in);
        logo.startAnimation(fade_in);
        Handler handler = new Handler();
        // postDelayed runs the check on the main thread after 2000 ms, so the logo shows for two
        // seconds before any navigation.
        handler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                CheckLogin();
            }
        },2000);

    }

    private void CheckLogin()
    {
        //TODO:FLAG TO DELETE THE ACTIVITYS
        Intent Toprincipal = new Intent(getApplicationContext(), Activity_main.class);
        // NEW_TASK together with CLEAR_TASK empties the task before the main screen starts, so
        // Back cannot return to the splash or to earlier screens.
        Toprincipal.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Intent Toinitial = new Intent(getApplicationContext(),Activity_Initial.class);
        // The existence of this preferences file is taken as the sign of a saved login, and it is
        // found by an absolute path rather than through the session helper.
        File f = new File("/data/data/belderen.controlbox.net/shared_prefs/CBMobileClientPreferences.xml");

        if (f.exists())
        {
            try
            {
                if(CheckDateExpirec()) //IS NOT EXPIRED?
                {
                    startActivity(Toprincipal);
                    finish();
                }
                else
                {
                    // Deleting the file ends the stored login. If deletion fails, the user only
                    // sees a toast and stays on the splash screen.
                    Boolean deleted = f.delete();

                    if(deleted==false)
                        Toast.makeText(getApplicationContext(),getString(R.string.Tray_again),Toast.LENGTH_SHORT).show();
                    else
                        {

                            Toinitial.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(Toinitial);
                            finish();
                        }




                }

            } catch (ParseException e)
            {
                e.printStackTrace();
            }

        }
        else
        {
            // This route starts Activity_Initial without the clearing flags used in the expired
            // case.
            startActivity(Toinitial);
            finish();
        }
    }

    private  boolean CheckDateExpirec() throws ParseException
    {
        SessionM = new SessionManagment(getApplicationContext());
        // ban starts true, so a date that fails to parse ends in the catch and the method still
        // reports the licence as valid.
        boolean ban=true;
        // The preference value is cast to String, and trim removes surrounding spaces before it is
        // parsed as yyyy-MM-dd.
        String dateText= ((String) SessionM.GetUserPreferences().get("dateExpLic")).trim();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

       try {
            Date date = new Date();
            // Formatting today and parsing it back drops the time of day, so both dates sit at
            // midnight and compare by day only.
            String datetexLocal =dateFormat.format(date);
            Date dateLocal = dateFormat.parse(datetexLocal);
            Date dateExpire = dateFormat.parse(dateText);

            // before() is strict: on the expiry day itself the two dates are equal, so the licence
            // counts as expired and a toast is shown.
            if(dateLocal.before(dateExpire))
                ban=true;
            else
            {
                Toast.makeText(getApplicationContext(),getString(R.string.Licence_explic),Toast.LENGTH_LONG).show();
                ban=false;
            }

            Log.i("Fecha local",dateLocal.toString());
            Log.i("Fecha expira",dateExpire.toString());
        }

       catch (ParseException ex)
        {
            System.out.println(ex);
        }
    return ban;
    }

}
