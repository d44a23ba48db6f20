import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * questo progetto cerca di urlEncodare un input 
 * il testo lo ottengo da un file binario anche se in realta' non lo e'.
 */
public class UrlEncoderMain {

    public static void main(String[] args) throws Exception {
        File f = new File("T02Test1.dat");
        System.out.println("read file for encode :" + f.getAbsolutePath());
        if (!f.exists()) {
            throw new Exception("Alice -> file not found :" + f.getAbsolutePath());
        }//if
        InputStream in = new FileInputStream(f);
        try {
            byte[] b = new byte[(int) f.length()];
            in.read(b);
            // Bytes are decoded with the platform default charset, which may differ from UTF-8.
            String toEncode = new String(b);

            System.out.println("buffer to encode :\n" + toEncode);
            // Form encoding: spaces become '+', and non-ASCII characters become their UTF-8 bytes
            // as %XX.
            String result = URLEncoder.encode(toEncode, "UTF-8");

            System.out.println("encoded buffer START :\n\n\n" + result + "\n\n\nencoded buffer END");
            // Decoding with the same charset should print the original text again.
            System.out.println("\n\n" + URLDecoder.decode(result, "UTF-8"));
        } finally {
            in.close();
        }

    }
}
