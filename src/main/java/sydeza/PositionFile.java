package sydeza;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class describing a file of recorded poses, one PositionData a line:
 * seconds, milliseconds, then the 26 servo positions, separated by spaces
 */
class PositionFile {
    /**
     * Set before readFile is called; readFile opens this path as it stands.
     */
    public String filename;
    public ArrayList<PositionData> positions;

    public PositionFile(){
        positions = new ArrayList<PositionData>();
    }

    /**
     * Method to read the position file into the list of positions
     * @return True if every line held 28 integers
     */
    boolean readFile(){
        BufferedReader filein;
        String line;
        String[] parms;
        PositionData data;
        int i;

        // Cleared first, so a failed read keeps only the records before the bad line, never those
        // of an earlier read.
        positions.clear();
        try {
            filein = new BufferedReader(new FileReader(filename));
            try {
                while ((line = filein.readLine()) != null){
                    // A doubled space gives an empty field, which breaks the count or the parse
                    // and fails the read.
                    parms = line.split(" ");
                    // 2 time fields plus 26 servo positions make 28 fields.
                    if (parms.length != 28){
                        throw new IOException("Invalid position record");
                    }
                    data = new PositionData();
                    data.Secs = Integer.parseInt(parms[0]);
                    data.Mills = Integer.parseInt(parms[1]);
                    for (i=0;i<26;i++){
                        data.Servos[i] = Integer.parseInt(parms[i + 2]);
                    }
                    positions.add(data);
                }
                // An empty file reads as true with no records.
                return true;
            } finally {
                // Closes the reader whether the loop ends or throws.
                filein.close();
            }
        } catch (IOException ex) {
            Logger.getLogger(PositionFile.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NumberFormatException ex) {
            Logger.getLogger(PositionFile.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }
}
