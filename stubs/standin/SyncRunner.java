/*
 * Stand-in for the sync framework's part: reads one JSON sync row a line from standard input,
 * hands each to one OpMExecutorImpl and prints "MODULE_NAME OPERATION -> result".
 */
package standin;

import com.me.rmm.opm.dbsync.OpMExecutorImpl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class SyncRunner {

    public static void main(String[] args) throws Exception {
        OpMExecutorImpl executor = new OpMExecutorImpl();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                JSONObject row = new JSONObject(line);
                System.out.println(row.getString("MODULE_NAME") + " " + row.getInt("OPERATION") + " -> " + executor.execute(row));
            }
        }
    }
}
