package messageprocessor;

import java.io.ObjectInputStream;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import testsupport.SwitchCall;

class ScratchRegSenderTest
{
	static Object ask(String json) throws Exception
	{
		try (Socket s = new Socket("127.0.0.1", 16082)) {
			s.getOutputStream().write(json.getBytes());
			return new ObjectInputStream(s.getInputStream()).readObject();
		}
	}

	@Test
	void t() throws Exception
	{
		SwitchCall call = new SwitchCall(16050, 10201, "7020", "");
		String first = "merge1-" + System.nanoTime(), second = "merge2-" + System.nanoTime();
		String inv1 = call.connect("70200001", first);
		String inv2 = call.connect("70200002", second);
		String ter2 = SwitchCall.header(inv2, "Call-ID");
		java.nio.file.Files.writeString(java.nio.file.Path.of("/tmp/scratch.txt"), "\n" + "XXX214 " + ask("{\"type\":214,\"cid\":\"" + ter2 + "\"}"), java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
		java.nio.file.Files.writeString(java.nio.file.Path.of("/tmp/scratch.txt"), "\n" + "XXX210 " + ask("{\"type\":210,\"cid\":\"" + first + "\",\"ftag\":\"" + first + "\",\"uid\":\"10201\",\"calls\":[{\"muid\":\"10201\",\"mcid\":\"" + second + "\",\"mftag\":\"" + second + "\"}]}"), java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
		String line;
		while (!(line = call.mediaOutput.readLine()).startsWith("16 "))
			;
		java.nio.file.Files.writeString(java.nio.file.Path.of("/tmp/scratch.txt"), "\n" + "XXXMEDIA " + line, java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
		java.nio.file.Files.writeString(java.nio.file.Path.of("/tmp/scratch.txt"), "\n" + "XXX213 " + ask("{\"type\":213,\"cid\":\"" + ter2 + "\"}"), java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
		while (!(line = call.mediaOutput.readLine()).startsWith("3 ") && !line.startsWith("117 "))
			;
		java.nio.file.Files.writeString(java.nio.file.Path.of("/tmp/scratch.txt"), "\n" + "XXXMEDIA " + line, java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
	}
}
