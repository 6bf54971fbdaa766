package cn.tallarel.appplus;

import org.junit.Test;

/**
 * Not a test: the README's start command. It starts MainActivity under Robolectric, on a simulated
 * device with a few apps installed, and prints what each tab lists.
 */
public class AppStart extends AppTestBase {
    @Test
    public void start() throws Exception {
        install("Calculator", "com.example.calculator", false, true, -1, 1000);
        install("Camera", "com.example.camera", true, true, -1, 2000);
        install("Old Game", "com.example.oldgame", false, false, -1, 3000);
        MainActivity main = startMain();
        for (int tab = 0; tab < 4; tab++) {
            System.out.println(tabs(main).getTabAt(tab).getText() + ": " + rows(main, tab));
        }
    }
}
