package com.norridor.back;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Started by FirstActivity over the fallback page it opens in a custom tab. Back closes it and
 * shows the page.
 */
public class AdgurdActivity extends AppCompatActivity {
}
