/*
 * Mutable holder for one poll choice as shown in a list row: its choice id, owning poll id, text,
 * raw image bytes, a separately held Bitmap, and two UI flags. PollDetailActivity sets the checked
 * flag during multi-select and reads it on submit, while the selected flag is set on single-choice
 * clicks.
 */
package com.jalvalia.android.ui.activity;

import android.graphics.Bitmap;

public class PollChoiceModel {
    //Id, pollId, text, imageBlob

    private int poll_choice_id;
    private int poll_id;
    private String text;
    private byte[] image;
    /**
     * Mirrors the ListView check state in modal multi-select; reset to false for every item when
     * the action mode ends.
     */
    private boolean mItemChecked = false;
    private boolean mItemSelected = false;
    private Bitmap imageBitmap;


    public PollChoiceModel() {
    }

    public byte[] getImage() {
        return image;
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    public int getPoll_choice_id() {
        return poll_choice_id;
    }

    public int getPoll_id() {
        return poll_id;
    }

    public String getText() {
        return text;
    }

    public boolean ismItemChecked() {
        return mItemChecked;
    }

    public boolean ismItemSelected() {
        return mItemSelected;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    public void setImageBitmap(Bitmap imageBitmap) {
        this.imageBitmap = imageBitmap;
    }

    public void setPoll_choice_id(int poll_choice_id) {
        this.poll_choice_id = poll_choice_id;
    }

    public void setPoll_id(int poll_id) {
        this.poll_id = poll_id;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setmItemChecked(boolean mItemChecked) {
        this.mItemChecked = mItemChecked;
    }

    public void setmItemSelected(boolean mItemSelected) {
        this.mItemSelected = mItemSelected;
    }
}
