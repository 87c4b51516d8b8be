package base;

import androidx.appcompat.app.AppCompatActivity;

/** The one base of the app's screens (the splash and, through InjectableActivity, the others). */
public abstract class BaseActivity extends AppCompatActivity {
}
