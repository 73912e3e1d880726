/*
 * A single background thread that applies firewall changes for single addresses by running
 * iptables. On construction it seeds BLOCK_IPS from iptables-save with addresses that already have
 * INPUT DROP rules, then starts the thread. Callers queue IPTableDTO requests, which run one at a
 * time in FIFO order. BLOCK_IPS decides whether a command is needed: a BLOCK for an address
 * already in it, or an ALLOW for one not in it, runs nothing.
 */
package security;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class IPTableUtil extends Thread {

	static Logger log = Logger.getLogger(IPTableUtil.class);
	static IPTableUtil iptable = null;
	boolean running = false;
	LinkedBlockingQueue<IPTableDTO> ipQueue = null;

	private IPTableUtil() {
		running = true;
		ipQueue = new LinkedBlockingQueue<IPTableDTO>();

		try {

			// A seeding failure is only printed, and the thread still starts with whatever entries
			// were added so far.
			updateBlockSets();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// The thread starts after seeding, so the first request already sees existing rules.
		start();
	}

	public static IPTableUtil getInstance() {
		if (iptable == null) {
			createBuddyListRepository();
		}
		return iptable;
	}

	private synchronized static void createBuddyListRepository() {
		if (iptable == null) {
			iptable = new IPTableUtil();
		}
	}

	public synchronized void addToBlockingQueue(IPTableDTO dto) {
		// The queue is unbounded, so offer adds the request and returns without waiting.
		ipQueue.offer(dto);
	}

	public void run() {

		while (running) {
			try {

				// Blocks until a request arrives. A failed command is logged and the next request
				// is taken.
				IPTableDTO ipDTO = ipQueue.take();

				// An actionType other than BLOCK or ALLOW is taken off the queue with no action.
				if (ipDTO.actionType == IPTableDTO.BLOCK) {
					blockIPs(ipDTO.iP);
				} else if (ipDTO.actionType == IPTableDTO.ALLOW) {
					unblockIPs(ipDTO.iP);
				}

			} catch (Exception ee) {
				log.fatal("Exception at blocking/unblocking ips:", ee);

			}
		}

	}

	// Maintain set with all the BLOCK_IPS
	private static final Set<String> BLOCK_IPS = Collections
			.synchronizedSet(new HashSet<String>());

	/**
	 * Add IP to BLOCK_IPS
	 * 
	 * @param ip
	 *            The IP to be blocked
	 */
	private void blockIPs(String ip) throws IOException, InterruptedException {
		// The address is marked blocked only after the command succeeds; on failure a later BLOCK
		// retries.
		if (!BLOCK_IPS.contains(ip)) {
			log.info("Block ip with iptables: " + ip);
			// Appends a DROP rule for UDP from this source. Splitting on whitespace gives the
			// argument array, which exec runs without a shell.
			String cmd = "iptables -A INPUT -p udp -s " + ip + " -j DROP";
			runCmd(cmd.split("\\s"));
			BLOCK_IPS.add(ip);
		} else {
			log.info(ip + ":Already blocked in iptables");
		}
	}

	private void unblockIPs(String ip) throws IOException, InterruptedException {
		if (BLOCK_IPS.contains(ip)) {
			log.info("Unblock ip with iptables: " + ip);
			// -D deletes one matching rule. The address leaves the set only if the command exits
			// with 0.
			String cmd = "iptables -D INPUT -p udp -s " + ip + " -j DROP";
			runCmd(cmd.split("\\s"));

			BLOCK_IPS.remove(ip);
		}
	}

	private void runCmd(String... cmd) throws IOException, InterruptedException {
		Process process = Runtime.getRuntime().exec(cmd);
		// A non-zero exit throws, which stops the caller before the set is changed.
		int exitCode = process.waitFor();
		if (exitCode != 0) {
			throw new IOException(
					"iptables process did not exit successfully, exit code was: "
							+ exitCode);
		}

	}

	private void updateBlockSets() throws IOException, InterruptedException {
		log.debug("Updating BLOCK_IPS set from the iptables rules");
		String mainCommand = "iptables-save";

		// Runs through sh -c so that iptables-save is found on the shell's path.
		String[] cmd = new String[] { "/bin/sh", "-c", mainCommand };

		Process process = Runtime.getRuntime().exec(cmd);

		BufferedReader output = new BufferedReader(new InputStreamReader(
				process.getInputStream()));

		String st;
		String shortdport = "--dport";
		String longdport = "--destination-port";
		while ((st = output.readLine()) != null) {
			/* Examples:
			 * -A INPUT -s 203.0.113.46/32 -p tcp -m tcp --dport 5060 -j DROP
			 * -A INPUT -p udp -s 203.0.113.47/32 --destination-port 5060 -j DROP
			 */
			if (st.contains("-A INPUT") && st.contains("DROP")) {
				String ipAddress = getIP(st);
				if (!BLOCK_IPS.contains(ipAddress)) {
					BLOCK_IPS.add(ipAddress);
					log.debug("BLOCK_IPS: new ip address added:" + ipAddress);
				}
			}
		}

		// Waited for only after its output is read, so a large ruleset cannot fill the pipe and
		// block it.
		int exitCode = process.waitFor();

		if (exitCode != 0) {
			throw new IOException(
					"iptables process did not exit successfully for updating the sets, exit code was: "
							+ exitCode);
		}
	}

	private String getIP(String line) {
	    // Matches four dot-separated octets, each 0–255.
	    String IPADDRESS_PATTERN = "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
	    Pattern pattern = Pattern.compile(IPADDRESS_PATTERN);
	    Matcher matcher = pattern.matcher(line);
	    if (matcher.find()) {
	      return matcher.group();
	    }
	    else return "0.0.0.0";
	}

}
