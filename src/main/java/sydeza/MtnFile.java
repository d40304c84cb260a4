package sydeza;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.comm.UnsupportedCommOperationException;

/**
 * Class describing a Robotis Motion file in memory
 * The class contains methods to read/parse .mtn formatted files into
 * an internal data structure and to write an internal file structure written to file
 */
class MtnFile {
    public String filename;
    public boolean isValid;
    public boolean isDirty;
    public boolean[] alive;
    public int[] motor;
    public MtnPage[] pageList;
    /**
     * Running byte sum over each line written or read, newline included. The file stores its
     * 16-bit negation so that a valid file sums to zero.
     */
    private int checksum;

    
    public MtnFile(){
        isValid = false;
        isDirty = false;
        alive = new boolean[26];
        motor = new int[26];
    }

    /**
     * Utility method to read lines from a file accumulationg a simple checksum
     * @param filein The file stream to be read
     * @return A string contianing the line read from the file
     * @throws IOException
     */
    String readLine(FileInputStream filein) throws IOException{
        String s = "";
        int b;
        char c;

        while(true){
            b=filein.read();
             if (b==-1) return s;
             c=(char)b;
             // Counts the newline but not the BOM, so reading and writing must add the same
             // starting offset.
             checksum += c;
             if (c=='\n') return s;
             s += c;
        }
    }

    /**
     * Utility method to write a line to a file accumulating a simple checksum
     * @param fileout The file stream to be written
     * @param s The line to be written without terminator
     * @return True is successful
     */
    boolean writeLine(FileOutputStream fileout, String s){

        try {
            char b;

            for (int i=0; i < s.length(); i++){
                b = s.charAt(i);
                checksum +=  b;
                fileout.write(b);
            }
            checksum += '\n';
            fileout.write('\n');
        } catch (IOException ex) {
            Logger.getLogger(MtnFile.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
        return true;
    }

    /**
     * Method to edit the page name field in internal structure if valid
     * @param page_no Page to be edited
     * @param name New page name
     */
    void pageName(int page_no,String name){
        if (isValid){
            MtnPage page;

            page = pageList[page_no];
            page.name = name;
            isDirty = true;
        }
    }

    /**
     * Method to edit the next page field in internal structure if valid
     * @param page_no Page to be edited
     * @param next Page to continue to
     */
    void pageNext(int page_no, int next){
         if (isValid){
            MtnPage page;

            page = pageList[page_no];
            page.next = next;
            isDirty = true;
         }

    }

    /**
      * Method to edit the exit page field in internal structure if valid
     * @param page_no Page to be edited
     * @param exit Page to continue to on exit
     */
    void pageExit(int page_no, int exit){
         if (isValid){
            MtnPage page;

            page = pageList[page_no];
            page.exit = exit;
            isDirty = true;
         }

    }

    /**
     * Method to edit the time field for a step within a page of the internal structure if valid
     * @param page_no Page number within the structure
     * @param step_no Step number within the page
     * @param time New time in seconds fromprevious step
     */
    void stepTime(int page_no,int step_no, float time){
        if (isValid){
            MtnPage page;
            MtnStep step;

            page = pageList[page_no];
            // Pads the page with empty steps so that step_no exists. Unlike addStep, this does not
            // enforce the 7-step limit.
            while (page.step <= step_no){
                page.pose.add(new MtnStep());
                page.step++;
            }
            step = page.pose.get(step_no);
            step.time = time;
            isDirty = true;
        }
    }

    /**
     * Method to edit the pause field for a step within a page of the internal structure if valid
     * @param page_no Page number within the structure
     * @param step_no Step number within the page
     * @param pause New pause time in seconds for the step
     */
    void stepPause(int page_no,int step_no, float pause){
        if (isValid){
            MtnPage page;
            MtnStep step;

            page = pageList[page_no];
            while (page.step <= step_no) {
                page.pose.add(new MtnStep());
                page.step++;
            }
            step = page.pose.get(step_no);
            step.pause = pause;
            isDirty = true;
        }
    }
 
    /**
     * Initialise an empty file ready to add new data
     */
    void newFile(){
        int i;

        // Fixed 255 pages, all starting with MtnPage defaults.
        pageList = new MtnPage[255];
        for (i=0;i<255;i++) {
             pageList[i] = new MtnPage();
        }
        // Only slots 1 to 18 are enabled; slot 0 and slots 19 to 25 stay as they were.
        for (i=1;i<19;i++){
            alive[i] = true;
        }
        isValid = true;
     }

    /**
     * Empty the page data in the file structure
     */
    void deleteFile(){
        pageList = null;
        isValid = false;
    }

 
    boolean setPage(int page_no, int step_no, float time, float pause, PositionData data) {
        MtnPage page;
        MtnStep step;

        // These two calls grow the page when needed, so the get below cannot go out of range.
        // setPage must not be called when isValid is false, because the calls then do nothing.
        stepTime(page_no, step_no, time);
        stepPause(page_no, step_no, pause);
        page = pageList[page_no];
        step = page.pose.get(step_no);
        System.arraycopy(data.Servos, 0, step.goal, 0, 26);
        return true;
    }

    /**
     * Method used to insert a step into the Motion sequence
     * @param page_no Page to copy the step to
     * @param step_no The step in the page where the copy should be inserted
     * @param step The step to be inserted
     * @return True if the page had room for the step
     */
    boolean addStep(int page_no, int step_no, MtnStep step){
        MtnPage page;

        page = pageList[page_no];
        // Capped at 7 because download sends exactly 7 step blocks per page.
        if (page.step < 7) {
            page.pose.add(step_no,step);
            page.step++;
            isDirty = true;
            return true;
        } else {
            return false;
        }
    }
    /**
     * Method used to delete a step from a motion page
     * @param page_no The page to be edited
     * @param step_no The step in the page to be deleted
     * @return The step which has been deleted
     */
    MtnStep deleteStep(int page_no, int step_no){
        MtnPage page;
        MtnStep step;

        page = pageList[page_no];
        // A step_no at or past the end yields null with no change.
        if (page.step > step_no) {
            step = page.pose.remove(step_no);
            page.step--;
            isDirty = true;
            return step;
        } else {
            return null;
        }
    }
    /**
     * Method to retrieve the specified step within a specified page of the motion structure
     * @param page_no The page holding the step
     * @param step_no The step to be returned
     * @return The selected step, or null if the page has fewer steps
     */
    MtnStep getStep(int page_no, int step_no){
        MtnPage page;

        page = pageList[page_no];
        if (page.step > step_no) {
            return page.pose.get(step_no);
        } else {
            return null;
        }
    }
    
    /**
     * Method to read an .mtn file into the internal structure
     * @param app Pointer to running application
     */
    void readFile(SydeZaApp app){

        FileInputStream filein;
        int byte1, byte2, byte3, pageno;
        String line;
        String[] parms;
        String[] subparms;
        MtnPage page;
        MtnStep step;
        int i;
        int progress;
        SydeZaView view;

        isValid = false;
        progress = 0;
        view = (SydeZaView)app.getMainView();
        view.setProgress(progress);
    
        try {
            filein = new FileInputStream(filename);
            try {
                byte1 = filein.read();
                byte2 = filein.read();
                byte3 = filein.read();

                // Files without the UTF-8 BOM are rejected. The BOM bytes are not added to
                // checksum.
                if (byte1 != 0xEF || byte2 != 0xBB || byte3 != 0xBF){
                    throw new EOFException("Invalid file type");
                }


                // Fixed starting offset for the check. The writer starts at 0x26A, and the extra 1
                // is added back in the final test.
                checksum = 0x269;

                line = readLine(filein);
                if (!line.equals("type=motion")){
                    throw new EOFException("Invalid file type");
                }
                line = readLine(filein);
                if (!line.equals("version=1.01")){
                    throw new EOFException("Invalid file verion");
                }
                line = readLine(filein);
                parms = line.split("=");
                if (!parms[0].equals("enable")){
                    throw new EOFException("Invalid file format");
                }
                parms = parms[1].split(" ");
                if (parms.length != 26){
                    throw new EOFException("Invalid enable array");
                }
                for (i=0; i<26; i++){
                    alive[i] = Integer.parseInt(parms[i]) == 1;
                }
                line = readLine(filein);
                parms = line.split("=");
                if (!parms[0].equals("motor_type")){
                    throw new EOFException("Invalid file format");
                }
                subparms = parms[1].split(" ");
                if (subparms.length != 26){
                    throw new EOFException("Invalid motor array");
                }
                for (i=0;i<26;i++){
                    motor[i] = Integer.parseInt(subparms[i]);
                }
                // Clears isValid and the old pages before parsing. Any later error therefore
                // leaves the file invalid, with no pages or only part of them.
                deleteFile();
                pageList = new MtnPage[255];
                pageno = 0;
                // Parsing stops at the first empty line, which is expected to be the line holding
                // the checksum bytes.
                while (!(line = readLine(filein)).equals("")){
                    parms = line.split("=");
                    if (!parms[0].equals("page_end")){
                        if (parms[0].equals("page_begin")) {
                            pageList[pageno] = new MtnPage();
                        }
                        else if (parms[0].equals("name")){
                            if (parms.length > 2) {
                                throw new EOFException("Invalid name record");
                            }
                            if (parms.length == 2){
                                pageList[pageno].name = parms[1];
                            }
                            if (parms.length == 1) {
                                pageList[pageno].name = "";
                            }
                        } else if (parms[0].equals("compliance")){
                            if (parms.length != 2) {
                               throw new EOFException("Invalid compliance record");
                            }
                            subparms = parms[1].split(" ");
                            if (subparms.length != 26) {
                               throw new EOFException("Invalid compliance array");
                            }
                            for (i=0;i<26;i++) {
                                pageList[pageno].comply[i] = Integer.parseInt(subparms[i]);
                            }
                        } else if (parms[0].equals("play_param")){
                            if (parms.length != 2) {
                                throw new EOFException("Invalid play_param record");
                            }
                            subparms = parms[1].split(" ");
                            if (subparms.length != 5) {
                                throw new EOFException("Invalid play_param data");
                            }
                            pageList[pageno].next = Integer.parseInt(subparms[0]);
                            pageList[pageno].exit = Integer.parseInt(subparms[1]);
                            pageList[pageno].count = Integer.parseInt(subparms[2]);
                            // The file stores 32/speed as a decimal. For example, 1.0 gives a
                            // speed of 32 and 0.5 gives 64. A value of 0 gives an infinite
                            // quotient, which the int cast clamps to Integer.MAX_VALUE.
                            pageList[pageno].speed = (int)(32/Float.parseFloat(subparms[3]));
                            pageList[pageno].accel = Integer.parseInt(subparms[4]);
                            pageList[pageno].schedule = 10;
                        } else if (parms[0].equals("step")){
                            if (parms.length != 2) {
                                throw new EOFException("Invalid step record");
                            }
                            subparms = parms[1].split(" ");
                            if (subparms.length != 28) {
                                throw new EOFException("Invalid step data");
                            }
                            page = pageList[pageno];
                            page.pose.add(new MtnStep());
                            step= page.pose.get(page.step);
                            for (i=0;i<26;i++){
                                step.goal[i] = Integer.parseInt(subparms[i]);
                            }
                            step.pause = Float.parseFloat(subparms[26]);
                            step.time = Float.parseFloat(subparms[27]);
                            page.step++;
                        }
                        
                    } else {
                        // Counts completed pages. After the 255th page_end, pageno is 255 and the
                        // loop stops, so the count check below passes only for exactly 255 pages.
                        if (pageno++ > 253) break;
                        view.setProgress(progress++);
                    }
                }
                if (pageno != 255){
                    throw new EOFException("Missing data in file");
                }
                byte1 = filein.read();
                byte2 = filein.read();
                // High and low checksum bytes are added to the running sum, plus 1 to make up for
                // the offset of 0x269 against 0x26A. The result must be 0 modulo 65536.
                if ((checksum + byte1 * 256 + byte2 + 1 & 65535) != 0){
                    throw new EOFException("Invalid checksum");
                }
                isValid = true;
                } catch (IOException | RuntimeException ex) {
                Logger.getLogger(MtnFile.class.getName()).log(Level.SEVERE, null, ex);
            }
            try {
                filein.close();
            } catch (IOException ex) {
                Logger.getLogger(MtnFile.class.getName()).log(Level.SEVERE, null, ex);
            }
        } catch (FileNotFoundException ex) {
           Logger.getLogger(MtnFile.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Clears any interrupt flag left set during the long read.
        Thread.interrupted();
        view.setProgress(0);
    }
/**
 * Top save the current data to an .mtn file for fie-system storage
 * @param app Pointer to running application
 * @return True if the file was written
 */
    boolean saveFile(SydeZaApp app){
        
        MtnStep step;
        char b;
        int j, k, l;
        String line;
        FileOutputStream fileout;
        File outfile;
        boolean retcode = false;

        DecimalFormat timeFormat = new DecimalFormat("0.000", DecimalFormatSymbols.getInstance(Locale.US));
        DecimalFormat speedFormat = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
        
        int progress;
        SydeZaView view;

        progress = 0;
        view = (SydeZaView)app.getMainView();
        view.setProgress(progress);


         try {
              outfile = new File(filename);
              if (outfile.exists()) outfile.delete();
              outfile.createNewFile();
              fileout = new FileOutputStream(filename);
             // UTF-8 byte order mark
              fileout.write(0xEF);
              fileout.write(0xBB);
              fileout.write(0xBF);

              // One more than the reader's start. The stored value is the negation of the sum, so
              // sum plus stored value is 0 modulo 65536.
              checksum = 0x26A;
              writeLine(fileout,"type=motion");
              writeLine(fileout,"version=1.01");
              line = "enable=";
              for (j=0;j<25;j++){
                  b = alive[j] ? '1' : '0';
                  line = line + b ;
                  line = line + ' ';
              }
              b = alive[25] ? '1' : '0';
              line = line + b;
              writeLine(fileout,line);
              line = "motor_type=";
              for (j=0;j<25;j++){
                  line = line + Integer.toString(motor[j]);
                  line = line + ' ';
              }
              line =  line + Integer.toString(motor[25]);
              writeLine(fileout,line);
              
              for (int i=0;i<255;i++){
                  writeLine(fileout,"page_begin");
                  line = "name=";
                  l = pageList[i].name.length();
                  if (l > 0) {
                      for (j=0; j<l; j++){
                          line = line + pageList[i].name.charAt(j);
                      }
                  }
                  writeLine(fileout,line);
                  line = "compliance=";
                  for (j=0;j<25;j++){
                      line = line + Integer.toString(pageList[i].comply[j]);
                      line = line + ' ';
                  }
                  line = line + Integer.toString(pageList[i].comply[25]);
                  writeLine(fileout,line);
                  line = "play_param=";
                  line = line + pageList[i].next;
                  line = line + ' ';
                  line = line + pageList[i].exit;
                  line = line + ' ';
                  line = line + pageList[i].count;
                  line = line + ' ';
                  // Writes the inverse of the read conversion. Because of the one-decimal format,
                  // a speed of 48 is written as 0.7 and reads back as 45.
                  line = line + speedFormat.format(32f / pageList[i].speed);
                  line = line + ' ';
                  line = line + pageList[i].accel;
                  writeLine(fileout,line);
                  for (j=0;j<pageList[i].step;j++){
                      line = "step=";
                      step = pageList[i].pose.get(j);
                      for (k=0;k<25;k++){
                          line = line + step.goal[k];
                          line = line + ' ';
                      }
                      line = line + step.goal[25];
                      line = line + ' ';
                      line = line + timeFormat.format(step.pause);
                      line = line + ' ';
                      line = line + timeFormat.format(step.time);
                      writeLine(fileout,line);
                  }
                  writeLine(fileout,"page_end");
                  view.setProgress(progress++);
              }
              // Two's complement in 16 bits. For example, a sum of 0x1234 is stored as 0xEDCC,
              // written high byte first.
              checksum = -checksum & 0xffff;
              fileout.write(checksum / 256);
              fileout.write(checksum % 256);
              fileout.close();
              isDirty = false;
              retcode = true;
         } catch (IOException ex) {
             Logger.getLogger(MtnFile.class.getName()).log(Level.SEVERE, null, ex);
         }
         view.setProgress(0);
         return retcode;
     }

    /**
     * Method to upload and parse movw form the board to the internal structure
     * @param app Pointer to running application
     * @return True if the upload completed
     */
    boolean uploadFile(SydeZaApp app){
        String line;
        MtnStep step;
        int i, j, k;
        byte[] step_data;
        boolean retcode = false;

        int progress;
        SydeZaView view;

        progress = 0;
        view = (SydeZaView)app.getMainView();
        view.setProgress(progress);
       
        step_data = new byte[64];

        for (i=0;i<26;i++){
            // Same enable defaults as newFile, slots 1 to 18. The motor types are unknown from the
            // board, so they are set to 0.
            alive[i] = (i > 0 && i < 19);
            motor[i] = 0;
        }
        isValid = false;
        // Holds 256 slots, but only 255 are filled; slot 255 stays null.
        pageList = new MtnPage[256];
        try {
            if (app.serial){
                // The serial form names a byte range. The fixed skip below assumes the echoed
                // command is exactly 32 bytes.
                app.sout.writeBytes("upload 123392 130560\n");
                app.sout.flush();
                // skip echo upload line
                app.sin.skipBytes(32);
            } else {
                app.sout.writeBytes("upload 512 130560");
                app.sout.flush();
            }
            for (i=0;i<255;i++){
                app.sin.readFully(step_data);
                pageList[i] = new MtnPage();
                // Reads bytes 0 to 13 as the name, which ends at the first 0 byte of padding.
                for (j=0;j<14 && step_data[j] != 0;j++) { pageList[i].name += (char)step_data[j]; }
                pageList[i].count = step_data[15];
                pageList[i].schedule = step_data[16];
                // The header step count is the page's step count; all 7 step blocks are read.
                pageList[i].step = step_data[20];
                pageList[i].speed = step_data[22];
                pageList[i].accel = step_data[24];
                pageList[i].next = step_data[25] & 255;
                pageList[i].exit = step_data[26] & 255;
                for (j=0;j<26;j++) {
                    pageList[i].comply[j] = step_data[j+32] & 15;
                }
                for (j=0;j<7;j++){
                    pageList[i].pose.add(new MtnStep());
                    app.sin.readFully(step_data);
                    step = pageList[i].pose.get(j);
                    for (k=0;k < 26; k++){
                        // Little-endian signed 16-bit value, high byte keeps its sign. For
                        // example, bytes 0x00 0x02 give 512.
                        step.goal[k] = step_data[k + k + 1] * 256 + (step_data[k + k] & 255);
                    }
                    // Stored in 1/125 s units. For example, 250 gives 2.0 s.
                    step.pause = (step_data[62] & 0xff) / 125f;
                    step.time = (step_data[63] & 0xff) / 125f;
                }
                view.setProgress(progress++);
            }
            // skip remaining bytes before the terminating sequence on serial
            if (app.serial){
                app.sin.skip(3);
            }
            line = app.receiveData();
            if (line.startsWith("{[ME]}")) {
                isValid = true;
                retcode = true;
            }
        } catch (IOException ex) {
            Logger.getLogger(MtnFile.class.getName()).log(Level.SEVERE, null, ex);
        }
        view.setProgress(0);
        return retcode;
    }

    /**
     * Method to download from an internal copy of a motion file to a connected board
     * @param app Pointer to running application
     * @return True if the data was sent
     */
    boolean downloadFile(SydeZaApp app){
        String line, comp;
        MtnStep step;
        int i, j, k, g;
        byte b;
        byte[] step_data;
        boolean retcode = false;

        int progress;
        SydeZaView view;

        progress = 0;
        view = (SydeZaView)app.getMainView();
        view.setProgress(progress);

        line = "";
        comp = "";
        step_data = new byte[64];
        try {
            if (app.serial){
                app.sout.writeBytes("Download\n");
                app.sout.flush();
                try {
                    // A 4 s timeout gives the board time to reply to "Download".
                    app.mtnport.enableReceiveTimeout(4000);
                    // skip echo of download command
                    app.sin.skipBytes(10);
                    line = app.receiveData();
                    app.mtnport.enableReceiveTimeout(1000);
                    if (line.endsWith("- ")){
                        app.sout.writeBytes("ld 1e200\n");
                        app.sout.flush();
                        line = app.receiveData();
                        comp = "Ready..";
                    }
                } catch (UnsupportedCommOperationException ex) {
                    Logger.getLogger(MtnFile.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else {
                app.sout.writeBytes("ld 512 130560");
                app.sout.flush();
                line = app.receiveData();
                // The TCP reply is cut at the newline, which it keeps.
                comp = "{[READY]}\n";
               }
            //load file; comp stays empty when the serial board did not answer with its prompt
            if (!comp.isEmpty() && line.endsWith(comp)){
                 for (i=0;i<255;i++){
                    for (j=0;j<64;j++){step_data[j] = 0;}
                    for (j=0;j< pageList[i].name.length(); j++){
                        step_data[j] = (byte)pageList[i].name.charAt(j);
                     }
                    step_data[15] = (byte)pageList[i].count;
                    step_data[16] = (byte)pageList[i].schedule;
                    step_data[20] = (byte)pageList[i].step;
                    step_data[22] = (byte)pageList[i].speed;
                    step_data[24] = (byte)pageList[i].accel;
                    step_data[25] = (byte)pageList[i].next;
                    step_data[26] = (byte)pageList[i].exit;
                    // Fills 31 bytes. The 5 slots past 26 are given the default 5, and each value
                    // goes in both nibbles; for example, 5 becomes 0x55. Upload reads back only
                    // the low nibble.
                    for (j=0;j<31;j++) {
                        b = (j < 26) ? (byte)pageList[i].comply[j] : (byte)5;
                        step_data[j+32] = (byte)(b * 16 + b);
                    }
                    app.sout.write(step_data);
                     for (j=0;j<7;j++){
                         for (k=0;k<64;k++){step_data[k] = 0;}
                         // Every page sends 7 step blocks; unused blocks are all zero.
                         if (pageList[i].step > j) {
                            step = pageList[i].pose.get(j);
                            for (k=0;k<26;k++) {
                                g = step.goal[k];
                                step_data[k + k] = (byte)(g & 255);
                                step_data[k + k + 1] = (byte)(g >> 8);
                            }
                            // Time values are scaled by 125 and cast to a byte, so anything over
                            // 255/125 = 2.04 s wraps.
                            step_data[62] = (byte)(step.pause * 125);
                            step_data[63] = (byte)(step.time * 125);
                         }
                         app.sout.write(step_data);
                     }
                    view.setProgress(progress++);
                }
                if (app.serial){
                    try {
                        // The pauses give the board time to finish storing before "go" is sent.
                        Thread.sleep(500L);
                        app.sout.writeBytes("\n");
                        app.sout.flush();
                        Thread.sleep(200L);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(MtnFile.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    app.sout.writeBytes("\ngo\n");
                }
                app.sout.flush();
                retcode = true;
            } 
        } catch (IOException ex) {
            Logger.getLogger(MtnFile.class.getName()).log(Level.SEVERE, null, ex);
        }
        view.setProgress(0);
        return retcode;
    }

 }
