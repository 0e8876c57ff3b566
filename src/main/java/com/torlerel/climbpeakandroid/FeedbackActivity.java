/*
 * Shows the feedback screen: on creation the activity restores any saved state through the
 * superclass and inflates the activity_feedback layout, with no further logic.
 */
package com.torlerel.climbpeakandroid;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 反馈页面Activity
 */
public class FeedbackActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
    }
}
