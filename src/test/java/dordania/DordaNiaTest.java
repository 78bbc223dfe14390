/*
 * Drives the running service end to end: it writes a settings file into a temporary folder,
 * declares the request queue and a reply queue on the local broker, then starts the workers
 * through DordaNia.main in this same JVM. Each request publishes a JSON message with id, key and
 * extension, then waits on the reply queue for the JSON answer with the same correlation id.
 * Inputs are uploaded, and results downloaded, through a TempServer over the same folder the
 * workers are told to use, so both sides see the same files.
 */
package dordania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.QueueingConsumer;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tempServer.Response;
import tempServer.TempServer;

/**
 * Starts the service through DordaNia.main, with settings of its own, against the broker at
 * 127.0.0.1:5672 and sends it requests as a client does.
 */
public class DordaNiaTest
{

    /**
     * A random suffix keeps this run's requests apart from any other consumer of a fixed queue
     * name on the same broker.
     */
    private static final String QUEUE = "dordania-test-" + UUID.randomUUID();
    private static File folder;
    private static Connection connection;
    private static Channel channel;
    private static String replyQueue;
    private static QueueingConsumer replies;

    @BeforeClass
    public static void start() throws Exception
    {
        // The folder holds the settings file and is also passed as the tempServer setting, so the
        // worker reads the files the test uploads into it.
        folder = Files.createTempDirectory("dordania-test").toFile();
        File settings = new File(folder, "test.properties");
        // No workers key is written, so DordaNia starts one Worker; debug is absent and parses as
        // false.
        Files.write(settings.toPath(), ("host=127.0.0.1\nport=5672\nuser=guest\npassword=guest\nvirtualHost=/\n"
                + "sQueue=" + QUEUE + "\ntempServer=" + folder.getPath() + "\n").getBytes("UTF-8"));
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        connection = factory.newConnection();
        channel = connection.createChannel();
        // Declared as the worker declares it, so no request is lost before the worker is up.
        channel.queueDeclare(QUEUE, true, false, false, null);
        // A server-named queue, which the broker makes exclusive and auto-delete; it is consumed
        // with auto-ack, so replies need no acknowledgement.
        replyQueue = channel.queueDeclare().getQueue();
        replies = new QueueingConsumer(channel);
        channel.basicConsume(replyQueue, true, replies);
        // main returns once the worker threads are started, so the tests below talk to them over
        // the broker while they run in the background.
        DordaNia.main(new String[] {settings.getPath()});
    }

    @AfterClass
    public static void stop() throws Exception
    {
        // The request queue is durable and randomly named, so it is deleted here; closing the
        // connection also drops the exclusive reply queue.
        channel.queueDelete(QUEUE);
        connection.close();
    }

    /**
     * Requests are sent one at a time, so the next delivery should be this request's reply.
     * nextDelivery returns null after 30 seconds, and the getProperties call then fails the test
     * with a NullPointerException.
     */
    private JSONObject request(String id, String key, String extension) throws Exception
    {
        String correlationId = UUID.randomUUID().toString();
        AMQP.BasicProperties props = new AMQP.BasicProperties.Builder().correlationId(correlationId).replyTo(replyQueue).build();
        JSONObject json = new JSONObject().put("id", id).put("key", key).put("extension", extension);
        channel.basicPublish("", QUEUE, props, json.toString().getBytes("UTF-8"));
        QueueingConsumer.Delivery reply = replies.nextDelivery(30000);
        assertEquals(correlationId, reply.getProperties().getCorrelationId());
        return new JSONObject(new String(reply.getBody(), "UTF-8"));
    }

    @Test
    public void answersEachRequestWithItsCode() throws Exception
    {
        // Built over the same folder the worker reads, so the upload's id and key can be sent in
        // the request.
        TempServer ts = new TempServer(folder.getPath());
        Response upload = ts.upload("Hello, world.\r\n\r\n  This is a plain text file.".getBytes("UTF-8"));

        // The expected text shows the blank lines and the leading spaces of the upload collapsed
        // into single spaces.
        JSONObject ok = request(upload.getIdentifier(), upload.getKey(), "txt");
        assertEquals(Worker.CODE_OK, ok.getInt("code"));
        // The reply names a new upload holding the extracted text; it is downloaded under a local
        // name of the test's choosing.
        File text = ts.download(ok.getString("id"), ok.getString("key"), "reply.txt");
        assertEquals("Hello, world. This is a plain text file.", new String(Files.readAllBytes(text.toPath()), "UTF-8"));
        // Deletes the downloaded file and its temporary folder.
        ts.close();

        assertEquals(Worker.CODE_UNSUPPORTED_FORMAT, request(upload.getIdentifier(), upload.getKey(), "exe").getInt("code"));
        // A suffix with a path in it has to get the same unsupported answer instead of being used
        // as a file name.
        assertEquals(Worker.CODE_UNSUPPORTED_FORMAT, request(upload.getIdentifier(), upload.getKey(), "txt/../x.txt").getInt("code"));

        // An id that was never uploaded makes the worker answer with the error code and the
        // failing exception's type name.
        JSONObject error = request("unknown", upload.getKey(), "txt");
        assertEquals(Worker.CODE_ERR, error.getInt("code"));
        assertTrue(error.getJSONObject("exception").getString("type").endsWith("FileNotFoundException"));

        // A text file sent as .docx fails outside the caught list, and the worker starts over: its
        // broker connection is closed before the pause, so none is left open beside the next one.
        long sockets = WorkerTest.openFiles("socket:");
        // isNull is true whether code is missing or JSON null, so this only checks that no normal
        // code came back.
        assertTrue(request(upload.getIdentifier(), upload.getKey(), "docx").isNull("code"));
        // Polls for up to 100 × 100 ms, about 10 seconds, until the socket count moves away from
        // its value before the request.
        for (int i = 0; i < 100 && WorkerTest.openFiles("socket:") == sockets; i++)
        {
            Thread.sleep(100);
        }
        // Exactly one fewer: the old broker socket is closed during the pause, before the
        // restarted worker opens its new one.
        assertEquals(sockets - 1, WorkerTest.openFiles("socket:"));
    }

}
