/*
 * Runs a RabbitMQ worker thread that turns stored documents into plain text on request: run
 * connects to the broker, takes one delivery at a time, downloads the named file through
 * TempServer, hands its path to parse and uploads the whitespace-collapsed text before it replies
 * and acknowledges. parse picks a format-specific extractor by the lowercased file suffix, and
 * each extractor opens the file itself and returns one String. A broker or connection failure
 * drops the connection, waits RECONNECT_INTERVAL and starts again with a fresh one, as the outer
 * loop has no exit. Console progress goes through print and println, which depend on the shared
 * DordaNia.debug flag.
 */
package dordania;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.SimpleTextExtractionStrategy;
import com.itextpdf.text.pdf.parser.TextExtractionStrategy;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BasicProperties;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.ConsumerCancelledException;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.poi.POIXMLException;
import org.apache.poi.hsmf.MAPIMessage;
import org.apache.poi.hsmf.exceptions.ChunkNotFoundException;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.poifs.filesystem.NPOIFSFileSystem;
import org.apache.poi.poifs.filesystem.OfficeXmlFileException;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.tika.parser.txt.CharsetDetector;
import org.json.JSONException;
import org.json.JSONObject;

import tempServer.Response;
import tempServer.TempServer;

/**
 * This thread serves extraction requests from DordaNia.sQueue. Each request is JSON with
 * "id", "key" and "extension". The file is fetched from the temp server and its text is uploaded
 * back. The reply carries "code", plus "id" and "key" of the upload on success or an "exception"
 * object on CODE_ERR.
 */
public class Worker extends Thread
{

    /**
     * Values of the reply's "code" field; a CODE_UNSUPPORTED_FORMAT reply carries neither an
     * upload id and key nor an exception object.
     */
    public static final int CODE_OK                  = 1;
    public static final int CODE_ERR                 = 2;
    public static final int CODE_UNSUPPORTED_FORMAT  = 3;
    /**
     * Pause in milliseconds, one minute, handed to Thread.sleep before each reconnect.
     */
    public static final int RECONNECT_INTERVAL       = 60000;
    /**
     * Passed to basicQos, so the broker keeps at most one unacknowledged delivery outstanding on
     * this channel; the next request arrives only after the ack that ends each request.
     */
    public static final int PREFETCH_COUNT           = 1;
    /**
     * Requested heartbeat in seconds, the unit setRequestedHeartbeat takes.
     */
    public static final int HEARTBEAT_TIMEOUT        = 60;

    @Override
    public void run() {
        // These are declared outside the retry loop so the catch blocks can reach the connection,
        // channel and consumer tag from the last attempt.
        Connection connection = null;
        Channel channel = null;
        String tag = null;
        while (true) 
        {
            try
            {
                // A new factory and connection are built on every pass of the outer loop, so each
                // reconnect reads the DordaNia connection settings again.
                ConnectionFactory factory = new ConnectionFactory();
                factory.setHost(DordaNia.host);
                factory.setPort(DordaNia.port);
                factory.setUsername(DordaNia.user);
                factory.setPassword(DordaNia.password);
                factory.setVirtualHost(DordaNia.virtualHost);
                factory.setRequestedHeartbeat(HEARTBEAT_TIMEOUT);
                connection = factory.newConnection();
                channel = connection.createChannel();
                channel.basicQos(PREFETCH_COUNT);
                channel.queueDeclareNoWait(DordaNia.sQueue, true, false, false, null);
                QueueingConsumer consumer = new QueueingConsumer(channel);
                // autoAck is false, so each delivery stays unacknowledged until the basicAck in
                // the finally block below.
                tag = channel.basicConsume(DordaNia.sQueue, false, consumer);
                while (true) 
                {
                    println("Sync worker with ID "+getId()+" is waiting for request...");
                    // Blocks until a request arrives; a dropped connection or cancelled consumer
                    // surfaces here as ShutdownSignalException or ConsumerCancelledException and
                    // is handled by the outer catch.
                    QueueingConsumer.Delivery delivery = consumer.nextDelivery();
                    BasicProperties props = delivery.getProperties();
                    // The reply reuses the request's correlation id so the requester can match the
                    // reply to its request.
                    AMQP.BasicProperties replyProps = new AMQP.BasicProperties.Builder().correlationId(props.getCorrelationId()).build();
                    JSONObject respJson = new JSONObject();
                    try 
                    {
                        // The body is decoded with the platform default charset.
                        String message = new String(delivery.getBody());
                        JSONObject json = new JSONObject(message);
                        try (TempServer ts = new TempServer(DordaNia.tempServer))
                        {
                            // A random UUID name keeps concurrent downloads apart, and the
                            // requested extension becomes its suffix so that parse can dispatch on
                            // it.
                            String fileName = UUID.randomUUID().toString()+'.'+json.getString("extension");
                            // The name passes only if it has no directory part: extension "pdf"
                            // gives "<uuid>.pdf" unchanged, while "a/b" makes getName return "b",
                            // and the request is answered as an unsupported format.
                            if (!new File(fileName).getName().equals(fileName))
                            {
                                throw new UnsupportedFormatException("Unsupported file format!");
                            }
                            print("Downloading file from tempserver...");
                            File file = ts.download(json.getString("id"), json.getString("key"), fileName);
                            println("OK");
                            print("Extracting text content...");
                            // Runs of whitespace of any length become one space, e.g. "a\n\n  b"
                            // turns into "a b".
                            String content = parse(file.getPath()).replaceAll("\\s+", " ");
                            println("OK");                                        
                            print("Uploading to tempserver...");
                            Response uplResp = ts.upload(content.getBytes("UTF-8"));
                            println("OK");
                            // The identifier and key returned for the upload are what the
                            // requester uses to fetch the extracted text.
                            respJson.put("id", uplResp.getIdentifier());
                            respJson.put("key", uplResp.getKey());
                            ts.close();
                        }
                        // Reached only when download, extraction and upload have all succeeded.
                        respJson.put("code", CODE_OK);
                    }
                    catch (UnsupportedFormatException ex) 
                    {
                        respJson.put("code", CODE_UNSUPPORTED_FORMAT);
                    }
                    catch (POIXMLException | ArrayIndexOutOfBoundsException | JSONException | IOException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | InterruptedException | MessagingException | ChunkNotFoundException | BadLocationException | OfficeXmlFileException | NoSuchProviderException | NullPointerException ex) 
                    {
                        // Each listed exception becomes a CODE_ERR reply carrying the exception's
                        // class and message; any other exception skips this block, though the
                        // finally below still runs before it leaves for the outer handler.
                        respJson.put("code", CODE_ERR);
                        JSONObject exJson = new JSONObject();
                        exJson.put("type", ex.getClass());
                        exJson.put("message", ex.getMessage());
                        respJson.put("exception", exJson);
                    }
                    finally
                    {
                        // Publishing to the default exchange routes the reply straight to the
                        // queue named by the request's reply-to property; the ack comes after it,
                        // so if publishing throws, the delivery stays unacknowledged and the
                        // broker can redeliver it once the connection is aborted.
                        channel.basicPublish("", props.getReplyTo(), replyProps, respJson.toString().getBytes("UTF-8"));
                        channel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
                    }
                }
            }
            catch(TimeoutException | IOException | InterruptedException | ShutdownSignalException | ConsumerCancelledException ex)
            {
                // Connection setup and broker failures end up here; abort does not wait for the
                // broker and ignores errors, which suits a connection that may already be broken.
                Logger.getLogger(Worker.class.getName()).log(Level.SEVERE, null, ex);
                // The last attempt's connection is released, as the next attempt opens a new one.
                if(connection != null) connection.abort();
                // An interruption during the pause is only logged, and the loop reconnects anyway.
                try{Thread.sleep(RECONNECT_INTERVAL);}catch(InterruptedException ex1){
                    Logger.getLogger(Worker.class.getName()).log(Level.SEVERE, null, ex1);
                }
            }
            catch(Exception ex)
            {                
                // Any other exception, including one from a request that the inner catch does not
                // list, lands here.
                Logger.getLogger(Worker.class.getName()).log(Level.SEVERE, null, ex);
                try{
                    // The consumer is cancelled and the connection released before the pause. An
                    // IOException from the cancel is ignored, so the sleep and the reconnect still
                    // happen.
                    if(tag != null && !tag.isEmpty() && channel != null) try { channel.basicCancel(tag); } catch(IOException e){}
                    if(connection != null) connection.abort();
                    Thread.sleep(RECONNECT_INTERVAL);
                }catch(InterruptedException ex1){
                    Logger.getLogger(Worker.class.getName()).log(Level.SEVERE, null, ex1);
                }
            }
        }
    }
    
    /**
     * 
     * @param src абсолютный путь к файлу 
     * @return содержимое файла в виде строки
     */
    public String parse(String src) throws IOException, MessagingException, ChunkNotFoundException, BadLocationException, FileNotFoundException, OfficeXmlFileException, NullPointerException
    {
        // The suffix runs from the last dot and is lowercased, e.g. "/tmp/x.Report.PDF" gives
        // ".pdf", while "a.tar.gz" gives ".gz", which falls to the default branch.
        String suffix = src.substring(src.lastIndexOf(".")).toLowerCase();
        switch (suffix) 
        {
            case ".pdf":
                return parsePdf(src);                
            case ".rtf":
                return parseRtf(src);
            // XML, CSV and plain text are all read as raw text with charset detection, with no
            // parsing of their structure.
            case ".xml":
            case ".csv":
            case ".txt":
                return parseTxt(src);
            case ".msg":
                return parseMsg(src);
            case ".eml":
                return parseEml(src);
            case ".doc":
                return parseDoc(src);
            case ".docx":
                return parseDocx(src);
            case ".xls":
                return parseXls(src);
            case ".xlsx":
                return parseXlsx(src);
            default:
                // Thrown for every suffix not listed above; run turns it into a
                // CODE_UNSUPPORTED_FORMAT reply.
                throw new UnsupportedFormatException("Unsupported file format!");
        }
    }
    
    /**
     * Walks every sheet, row and cell in order and keeps only string cells, each followed by one
     * space; numeric, formula, boolean and blank cells add nothing, so a row "Name", 42, "City"
     * yields "Name City ".
     */
    public String parseXlsx(String src) throws IOException
    {
        String content = "";
        try (InputStream input = new BufferedInputStream(new FileInputStream(src)))
        {
            XSSFWorkbook wb = new XSSFWorkbook(input);
            for(int i=0; i<wb.getNumberOfSheets();i++)
            {
                XSSFSheet sheet = wb.getSheetAt(i);                
                Iterator<Row> rows = sheet.rowIterator();

                while (rows.hasNext()) 
                {
                    XSSFRow row = (XSSFRow) rows.next();
                    Iterator cells = row.cellIterator();                    
                    while (cells.hasNext()) 
                    {
                        XSSFCell cell = (XSSFCell) cells.next();
                        switch (cell.getCellType()) 
                        {                            
                            case XSSFCell.CELL_TYPE_STRING:
                                content += cell.getStringCellValue()+" ";
                                break;
                        }
                    }
                }
            }
            input.close();
        }
        return content;
    }
    
    /**
     * Same walk as parseXlsx for the older binary workbook format, which is read through a POIFS
     * file system over the stream.
     */
    public String parseXls(String src) throws IOException
    {
        String content = "";
        try (InputStream input = new BufferedInputStream(new FileInputStream(src)))
        {            
            POIFSFileSystem fs = new POIFSFileSystem(input);
            HSSFWorkbook wb = new HSSFWorkbook(fs);
            for(int i=0; i<wb.getNumberOfSheets();i++)
            {
                HSSFSheet sheet = wb.getSheetAt(i);                
                Iterator   rows = sheet.rowIterator();
                while (rows.hasNext()) 
                {
                    HSSFRow row = (HSSFRow) rows.next();
                    Iterator cells = row.cellIterator();                    
                    while (cells.hasNext()) 
                    {
                        HSSFCell cell = (HSSFCell) cells.next();
                        switch (cell.getCellType()) 
                        {                            
                            case HSSFCell.CELL_TYPE_STRING:
                                content += cell.getStringCellValue()+" ";
                                break;
                        }
                    }
                }
            }
            input.close();
        }
        return content;
    }
    
    /**
     * Takes the paragraphs of a binary Word file, removes embedded field codes from each with
     * WordExtractor.stripFields, and joins them with nothing added between.
     */
    public String parseDoc(String src) throws IOException, OfficeXmlFileException, NullPointerException
    {
        try (NPOIFSFileSystem fs = new NPOIFSFileSystem(new File(src)))
        {
            WordExtractor extractor = new WordExtractor(fs.getRoot());
            String textContent = "";
            for(String rawText : extractor.getParagraphText())
            {
                textContent += WordExtractor.stripFields(rawText) ;
            }
            return textContent;
        }
    }
    
    /**
     * Concatenates the text of the paragraphs returned by getParagraphs without separators; run's
     * whitespace collapse later normalises any spacing they contain.
     */
    public String parseDocx(String src) throws FileNotFoundException, IOException
    {
        File file = new File(src);
        try (FileInputStream fis = new FileInputStream(file.getAbsolutePath())) 
        {
            XWPFDocument documentX = new XWPFDocument(fis);            
            List<XWPFParagraph> paragraphs = documentX.getParagraphs();
            String textContent = "";
            for (XWPFParagraph paragraph : paragraphs) {
                textContent+=paragraph.getParagraphText();
            }
            fis.close();
            return textContent;
        }
    }
    
    /**
     * Joins the sender display name, the recipient display names, the subject and the plain body
     * with single spaces; each getter throws ChunkNotFoundException when the message lacks that
     * part, which fails the whole request with CODE_ERR.
     */
    public String parseMsg(String src) throws IOException, ChunkNotFoundException
    {
        String content = "";
        try (MAPIMessage msg = new MAPIMessage(src))
        {
            content += msg.getDisplayFrom();
            content += " "+msg.getDisplayTo();
            content += " "+msg.getSubject();
            content += " "+msg.getTextBody();
        }
        return content;
    }
    
    /**
     * Sender, recipients, subject and plain-text body are joined by single spaces, as in parseMsg.
     */
    public String parseEml(String src) throws FileNotFoundException, IOException, MessagingException
    {
        String content = "";
        try (InputStream input = new BufferedInputStream(new FileInputStream(src)))
        {
            // The default session is built from empty properties; it serves only to parse the
            // stream here.
            MimeMessage msg = new MimeMessage(Session.getDefaultInstance(new Properties()), input);
            content += InternetAddress.toUnicodeString(msg.getFrom());
            content += " "+InternetAddress.toUnicodeString(msg.getAllRecipients());
            content += " "+msg.getSubject();
            content += " "+parseTextPart(msg);
        }
        return content;
    }
    
    /**
     * Returns a text/plain part's text, or that of the first text/plain part found in a multipart
     * one, or "" when there is none.
     */
    private String parseTextPart(Part part) throws IOException, MessagingException
    {
        // Searches depth first, so multipart/mixed holding a multipart/alternative of text/plain
        // and text/html returns that text/plain part, while an HTML-only message gives ""; an
        // empty text/plain part is passed over in favour of a later one.
        if (part.isMimeType("text/plain"))
        {
            return (String) part.getContent();
        }
        if (part.isMimeType("multipart/*"))
        {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++)
            {
                String text = parseTextPart(multipart.getBodyPart(i));
                if (!text.isEmpty()) return text;
            }
        }
        return "";
    }
    
    public String parseTxt(String src) throws IOException
    {
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(new File(src))))
        {
            // Detection reads from the buffered stream, which supports the mark and reset that
            // setText relies on; the whole file is then read a second time for decoding.
            CharsetDetector cd = new CharsetDetector();
            cd.setText(bis);
            String encoding = cd.detect().getName(); 
            bis.close();        
            // An empty detected charset name falls back to UTF-8.
            return new String(Files.readAllBytes(Paths.get(src)), encoding.equals("")?"UTF-8":encoding); 
        }
    }
    
    public String parseRtf(String src) throws IOException, BadLocationException
    {
        // RTFEditorKit loads the bytes into a Swing document, and the whole text is taken from
        // offset 0 to the document's length.
        byte[] rtfBytes = Files.readAllBytes(Paths.get(src));        
        RTFEditorKit rtfParser = new RTFEditorKit();
        Document document = rtfParser.createDefaultDocument();
        rtfParser.read(new ByteArrayInputStream(rtfBytes), document, 0);
        return document.getText(0, document.getLength()); 
    }
    
    public String parsePdf(String src) throws IOException
    {
        // The reader is closed in the finally block whether or not extraction succeeded.
        PdfReader reader = new PdfReader(new FileInputStream(src));
        try 
        {
            PdfReaderContentParser parser = new PdfReaderContentParser(reader);
            String content = "";       
            try    
            {
                // Pages are numbered from 1, so the loop runs up to getNumberOfPages inclusive; an
                // exception on any page ends the loop with the earlier pages' text kept.
                for (int i = 1; i <= reader.getNumberOfPages(); i++) 
                {
                    // Each page's text is taken in content-stream order and appended with nothing
                    // between pages.
                    TextExtractionStrategy strategy = parser.processContent(i, new SimpleTextExtractionStrategy());                
                    content+=strategy.getResultantText();
                }
            }
            catch(Exception e){
                // keep the text extracted so far
            }      
            return content;
        }
        finally 
        {
            reader.close();
        }
    }   
    
    protected void print(String text)
    {
        // Progress output appears only when DordaNia.debug is set.
        if(DordaNia.debug) System.out.print(text);
    }
    
    /**
     * Ends the line begun by a print, as in "Downloading file from tempserver...OK".
     */
    protected void println(String text)
    {
        if(DordaNia.debug) System.out.println(text);
    }

}
