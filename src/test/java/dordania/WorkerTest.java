/*
 * Calls Worker.parse directly, without a broker, on small files of each supported format. Most
 * files are built in the test with the format's own library; the .doc and .msg samples come from
 * src/test/resources. The expected strings pin the exact joining of each format, with or without
 * spaces and line breaks. openFiles counts this process's descriptors through /proc/self/fd. It
 * checks that parsing leaves no sample file open, and DordaNiaTest uses it to count sockets.
 */
package dordania;

import static org.junit.Assert.assertEquals;

import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Extracts text through Worker.parse from a small file of each format it names.
 */
public class WorkerTest
{

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The Worker is never started; only its parse method is used.
     */
    private final Worker worker = new Worker();

    private String write(String name, byte[] data) throws Exception
    {
        File file = folder.newFile(name);
        Files.write(file.toPath(), data);
        return file.getPath();
    }

    private String resource(String name)
    {
        // A path relative to the working directory, so these tests only find the samples when run
        // from the project root.
        return new File("src/test/resources", name).getPath();
    }

    /**
     * Counts this process's open file descriptors whose target contains the given text.
     */
    static long openFiles(String target) throws Exception
    {
        // Works only where /proc exists, as on Linux; elsewhere Files.list throws and the calling
        // test fails. Each entry is a symlink whose target is the open file's path or a name such
        // as "socket:[...]".
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd")))
        {
            // The stream is closed by try-with-resources, so its own directory descriptor is
            // released after counting.
            return fds.filter(fd -> readLink(fd).contains(target)).count();
        }
    }

    private static String readLink(Path fd)
    {
        try
        {
            return Files.readSymbolicLink(fd).toString();
        }
        catch (Exception ex)
        {
            // A link that can't be read, for example because its descriptor closed after listing,
            // matches no non-empty target.
            return "";
        }
    }

    private String spreadsheet(Workbook wb, String name) throws Exception
    {
        // Sheet one holds a string and a number; sheet two holds one string at row 3, column 2,
        // after empty rows.
        Row row = wb.createSheet("one").createRow(0);
        row.createCell(0).setCellValue("Name");
        row.createCell(1).setCellValue(42);
        wb.createSheet("two").createRow(3).createCell(2).setCellValue("Total");
        File file = folder.newFile(name);
        try (OutputStream out = new FileOutputStream(file))
        {
            wb.write(out);
        }
        return file.getPath();
    }

    @Test
    public void spreadsheetsGiveStringCellsEachFollowedByASpace() throws Exception
    {
        // Both the binary .xls and the XML .xlsx workbook give the same result: the numeric cell
        // 42 is left out and each string cell is followed by one space, across both sheets.
        assertEquals("Name Total ", worker.parse(spreadsheet(new HSSFWorkbook(), "book.xls")));
        assertEquals("Name Total ", worker.parse(spreadsheet(new XSSFWorkbook(), "book.xlsx")));
    }

    @Test
    public void wordDocumentsJoinParagraphsWithNoSeparator() throws Exception
    {
        XWPFDocument docx = new XWPFDocument();
        docx.createParagraph().createRun().setText("First paragraph.");
        docx.createParagraph().createRun().setText("Second paragraph.");
        File file = folder.newFile("letter.docx");
        try (OutputStream out = new FileOutputStream(file))
        {
            docx.write(out);
        }
        // The .docx paragraphs are joined with nothing between them, while the .doc sample gives
        // CRLF after each paragraph.
        assertEquals("First paragraph.Second paragraph.", worker.parse(file.getPath()));
        assertEquals("First paragraph.\r\nSecond paragraph.\r\n", worker.parse(resource("sample.doc")));
        // Zero descriptors on the sample after parsing means the parser closed its input.
        assertEquals(0, openFiles("sample.doc"));
    }

    @Test
    public void mailsGiveSenderRecipientsSubjectAndBody() throws Exception
    {
        // The .msg gives the sender, recipients, subject and body joined by single spaces.
        assertEquals("Anna Sender Boris Receiver Quarterly report The report is attached.", worker.parse(resource("sample.msg")));
        assertEquals(0, openFiles("sample.msg"));
        String headers = "From: Anna <anna@example.org>\r\nTo: boris@example.org\r\nSubject: Report\r\nMIME-Version: 1.0\r\n";
        // For a single-part mail the header values appear as written, and the body keeps its
        // trailing CRLF.
        assertEquals("Anna <anna@example.org> boris@example.org Report Plain body.\r\n",
                worker.parse(write("plain.eml", (headers + "Content-Type: text/plain\r\n\r\nPlain body.\r\n").getBytes("US-ASCII"))));
        String multipart = headers + "Content-Type: multipart/alternative; boundary=b\r\n\r\n"
                + "--b\r\nContent-Type: text/html\r\n\r\n<p>Html body.</p>\r\n"
                + "--b\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nText body.\r\n--b--\r\n";
        // Of the multipart/alternative parts only the text/plain one is used, and here the body
        // has no trailing CRLF.
        assertEquals("Anna <anna@example.org> boris@example.org Report Text body.",
                worker.parse(write("multipart.eml", multipart.getBytes("US-ASCII"))));
    }

    @Test
    public void textFilesAreReadInTheirDetectedCharset() throws Exception
    {
        // The expected string comes back only if the bytes are decoded as windows-1251 rather than
        // as the platform default.
        String text = "Привет, мир. Это обычный текстовый файл в кодировке windows-1251, и его текст читается правильно.";
        assertEquals(text, worker.parse(write("note.txt", text.getBytes("windows-1251"))));
    }

    @Test
    public void pdfAndRtfGiveTheirText() throws Exception
    {
        File pdf = folder.newFile("page.pdf");
        com.itextpdf.text.Document document = new com.itextpdf.text.Document();
        PdfWriter.getInstance(document, new FileOutputStream(pdf));
        document.open();
        document.add(new Paragraph("Hello from a PDF page."));
        document.close();
        assertEquals("Hello from a PDF page.", worker.parse(pdf.getPath()));
        // The upper-case .RTF suffix is still recognised. The bold group's text is kept without
        // markup, and \par gives a single "\n".
        assertEquals("Hello from RTF.\n", worker.parse(write("page.RTF", "{\\rtf1\\ansi {\\b Hello} from RTF.\\par}".getBytes("US-ASCII"))));
    }

    @Test(expected = UnsupportedFormatException.class)
    public void unknownSuffixIsUnsupported() throws Exception
    {
        // A one-byte file with an .exe suffix must raise UnsupportedFormatException, whatever its
        // content.
        worker.parse(write("program.exe", new byte[] {1}));
    }

}
