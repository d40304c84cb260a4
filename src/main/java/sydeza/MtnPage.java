/*
 * Holds one motion page: its name, play settings, 26 per-servo compliance values (default 5) and
 * an ordered list of steps.
 */
package sydeza;

import java.util.ArrayList;

/**
 * Class used to store the data for a single motion pages
 */
class MtnPage {
    public String name;
    public int count;
    public int schedule;
    /**
     * Number of steps in use; MtnFile reads and writes only the first step entries of pose.
     */
    public int step;
    public int speed;
    public int accel;
    public int next;
    public int exit;
    public int check;
    public int[] comply;
    public ArrayList<MtnStep> pose;

    public MtnPage(){
        name="";
        count=1;
        schedule=10;
        step=0;
        speed=32;
        accel=32;
        next = 0;
        exit = 0;
        check = 0;
        comply = new int[26];
        for (int i=0;i<26;i++) {
            comply[i] = 5;
        }
        pose = new ArrayList<MtnStep>();
    }
}
