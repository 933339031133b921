// Replacement for the app's taxi web API (…/taxiapi/*.php), not the real service: an in-memory
// stand-in for tests and runs, written from the app's callers. It also plays the drivers' own app
// (acceptJob, moveDriver, …) and the billing provider (approvePayments), for tests and runs only.
package com.soltania.passenger.server;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaxiApi {
	static final File DATA = new File("stubs/server/data");
	static final double RADIUS_KM = 10;
	static final String[] SUB_RATINGS = { "driver_areaknowledge", "driver_safetyskills", "driver_friendly",
			"driver_cleanliness" };
	static final String[] USER_KEYS = { "id", "service_token", "first_name", "last_name", "email", "mobile_num",
			"company_id", "company_name", "rating", "my_point", "credit_card_num", "security_pin", "user_img",
			"credit_card_img" };

	static final Map<String, Map<String, String>> users = new LinkedHashMap<String, Map<String, String>>();
	static final Map<String, Map<String, String>> drivers = new LinkedHashMap<String, Map<String, String>>();
	static final Map<String, List<double[]>> tracks = new HashMap<String, List<double[]>>();
	static final Map<String, Map<String, String>> jobs = new LinkedHashMap<String, Map<String, String>>();
	static final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	static boolean approve, down;
	static final String CALLS = " login register updateprofile change_pass nearest_drivers make_job make_job_request"
			+ " update_jobstatus_for_request passenger_confirmation delete_job pass_job_status send_travel_location"
			+ " payment rating_bypassenger job_history job_history_details ";
	static int nextUser, nextJob, nextTransaction;

	static {
		reset();
	}

	/** Forgets every passenger, job and upload and puts the drivers back at their data-file positions. */
	public static synchronized void reset() {
		users.clear();
		drivers.clear();
		tracks.clear();
		jobs.clear();
		uploads.clear();
		approve = false;
		down = false;
		nextUser = 1;
		nextJob = 1;
		nextTransaction = 1000;
		try {
			for (String line : Files.readAllLines(new File(DATA, "drivers.csv").toPath())) {
				String[] f = line.split(",");
				if (line.startsWith("#") || f.length < 8) {
					continue;
				}
				drivers.put(f[0], map("id", f[0], "driver_fname", f[1], "driver_lname", f[2], "company_name", f[3],
						"mobile_num", f[4], "driver_img", "images/" + f[7]));
				tracks.put(f[0], new ArrayList<double[]>());
				tracks.get(f[0]).add(new double[] { Double.parseDouble(f[5]), Double.parseDouble(f[6]) });
			}
		} catch (Exception e) {
			throw new RuntimeException("cannot read " + DATA + "/drivers.csv", e);
		}
	}

	// ---- the API ----

	/** Answers one call of the API by its file name (e.g. "login.php"), or null when there is none. */
	static synchronized String handle(String name, final Map<String, String> params, Map<String, byte[]> files)
			throws Exception {
		Map<String, String> p = new HashMap<String, String>(params) {
			public String get(Object key) {
				return containsKey(key) ? super.get(key) : "";
			}
		};
		if (!name.endsWith(".php") || !CALLS.contains(" " + name.replace(".php", " "))) {
			return null;
		} else if (down) {
			return "<br /><b>Fatal error</b>: could not connect to the database in " + name + "<br />";
		} else if (name.equals("login.php")) {
			return login(p).toString();
		} else if (name.equals("register.php")) {
			return register(p).toString();
		}
		Map<String, String> user = null;
		for (Map<String, String> u : users.values()) {
			if (u.get("service_token").equals(p.get("service_token"))) {
				user = u;
			}
		}
		String v = name.equals("pass_job_status.php") || name.equals("send_travel_location.php") ? "x" : null;
		if (user == null || p.get("service_token").equals("")) {
			return fail("Your session has expired. Please sign in again.", v).toString();
		}
		Map<String, String> job = jobs.get(p.get("job_id"));
		if (job != null && !job.get("passenger_id").equals(user.get("id"))) {
			job = null;
		}
		if (name.equals("updateprofile.php")) {
			return updateProfile(user, p, files).toString();
		} else if (name.equals("change_pass.php")) {
			if (!p.get("old_pass").equals(user.get("pass"))) {
				return fail("Your old password is not correct.", null).toString();
			} else if (p.get("new_pass").equals("")) {
				return fail("Please enter a new password.", null).toString();
			}
			user.put("pass", p.get("new_pass"));
			return ok("Your password has been changed.").toString();
		} else if (name.equals("nearest_drivers.php")) {
			return nearest(p).toString();
		} else if (name.equals("make_job.php") || name.equals("make_job_request.php")) {
			return makeJob(user, p, name.equals("make_job.php")).toString();
		} else if (name.equals("job_history.php")) {
			return history(user).toString();
		} else if (name.equals("job_history_details.php")) {
			return historyDetails(jobs.get(p.get("history_id")), user).toString();
		} else if (job == null) {
			return fail("No such booking.", v).toString();
		} else if (name.equals("update_jobstatus_for_request.php") || name.equals("passenger_confirmation.php")) {
			boolean all = name.equals("passenger_confirmation.php");
			if (!job.get("job_status").matches("[346]")) {
				return fail("This booking can no longer be changed.", null).put("job_id", Integer.parseInt(job.get("id"))).toString();
			} else if (!all && !isFree(p.get("req_driver_id"))) {
				return fail("That driver is not available.", null).put("job_id", Integer.parseInt(job.get("id"))).toString();
			}
			job.put("job_status", all ? "4" : "3");
			job.put("req_driver_id", all ? "" : p.get("req_driver_id"));
			return ok(all ? "Your request has been sent to all nearby drivers." : "Your request has been sent to the driver. Job no. ")
					.put("job_id", Integer.parseInt(job.get("id"))).toString();
		} else if (name.equals("delete_job.php")) {
			if (job.get("on_board").equals("1") || job.get("job_status").equals("7")) {
				return fail("This booking can no longer be cancelled.", null).toString();
			}
			job.put("job_status", "7");
			return ok("Your booking has been cancelled.").toString();
		} else if (name.equals("pass_job_status.php")) {
			return jobStatus(job).toString();
		} else if (name.equals("send_travel_location.php")) {
			return travel(job).toString();
		} else if (name.equals("payment.php")) {
			return payment(job, p).toString();
		} else if (name.equals("rating_bypassenger.php")) {
			if (!job.get("driver_id").equals(p.get("driver_id"))) {
				return fail("That driver did not drive this trip.", null).toString();
			}
			for (String k : SUB_RATINGS) {
				job.put(k, fmt(Math.max(0, Math.min(5, num(p.get(k))))));
			}
			return ok("Thank you for your feedback.").toString();
		}
		return null;
	}

	static JSONObject login(Map<String, String> p) throws Exception {
		Map<String, String> user = users.get(p.get("email").toLowerCase(Locale.US));
		boolean created = false;
		if (!p.get("facebook_id").equals("")) {
			for (Map<String, String> u : users.values()) {
				if (p.get("facebook_id").equals(u.get("facebook_id"))) {
					user = u;
				}
			}
			if (user == null) {
				user = newUser(p.get("first_name"), p.get("last_name"), p.get("email"), "", "");
				created = true;
			}
			user.put("facebook_id", p.get("facebook_id"));
		} else if (user == null || user.get("pass").equals("") || !user.get("pass").equals(p.get("pass"))) {
			return fail("Invalid email or password.", null);
		}
		return userAnswer(user, "You have signed in successfully.").put("new_user", created ? "1" : "0");
	}

	static JSONObject register(Map<String, String> p) throws Exception {
		for (String k : new String[] { "first_name", "last_name", "email", "mob_num", "pass" }) {
			if (p.get(k).trim().equals("")) {
				return fail("Please fill in all the fields.", null);
			}
		}
		if (users.containsKey(p.get("email").toLowerCase(Locale.US))) {
			return fail("This email is already registered.", null);
		}
		Map<String, String> user = newUser(p.get("first_name"), p.get("last_name"), p.get("email"), p.get("mob_num"),
				p.get("pass"));
		return userAnswer(user, "You have registered successfully.").put("new_user", "1");
	}

	static Map<String, String> newUser(String first, String last, String email, String mobile, String pass) {
		String id = Integer.toString(nextUser++);
		Map<String, String> user = map("id", id, "service_token", UUID.randomUUID().toString().replace("-", ""),
				"first_name", first, "last_name", last, "email", email, "mobile_num", mobile, "company_id", "0",
				"company_name", "", "rating", "0", "my_point", "0", "credit_card_num", "", "security_pin", "",
				"user_img", "", "credit_card_img", "", "pass", pass, "facebook_id", "");
		users.put(email.equals("") ? "#" + id : email.toLowerCase(Locale.US), user);
		return user;
	}

	static JSONObject updateProfile(Map<String, String> user, Map<String, String> p, Map<String, byte[]> files)
			throws Exception {
		String email = p.get("email").toLowerCase(Locale.US);
		if (!email.equals("") && users.containsKey(email) && users.get(email) != user) {
			return fail("This email is already registered.", null);
		}
		for (String k : new String[] { "first_name", "last_name", "email", "mob_num", "credit_card_num",
				"security_pin", "pass", "facebook_id" }) {
			if (!p.get(k).equals("")) {
				user.put(k.equals("mob_num") ? "mobile_num" : k, p.get(k));
			}
		}
		users.values().remove(user);
		users.put(user.get("email").equals("") ? "#" + user.get("id") : user.get("email").toLowerCase(Locale.US), user);
		for (String k : new String[] { "user_img", "credit_card_img" }) {
			if (files.get(k) == null || files.get(k).length == 0) {
				continue;
			}
			String path = "uploads/" + user.get("id") + "_" + k + "_" + (uploads.size() + 1)
					+ (files.get(k)[0] == (byte) 0x89 ? ".png" : ".jpg");
			uploads.put(path, files.get(k));
			user.put(k, path);
		}
		return userAnswer(user, "Your details have been updated.");
	}

	static JSONObject nearest(Map<String, String> p) throws Exception {
		double lat = num(p.get("lat")), lng = num(p.get("long"));
		List<Object[]> near = new ArrayList<Object[]>();
		for (String id : drivers.keySet()) {
			double[] at = position(id);
			double d = km(lat, lng, at[0], at[1]);
			if (d <= RADIUS_KM && isFree(id)) {
				near.add(new Object[] { d, id });
			}
		}
		near.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
		JSONArray list = new JSONArray();
		for (Object[] n : near) {
			JSONObject d = driverJson((String) n[1]);
			d.put("curr_latitude", Double.toString(position((String) n[1])[0]));
			d.put("curr_longitude", Double.toString(position((String) n[1])[1]));
			d.put("distance", String.format(Locale.US, "%.2f", (Double) n[0]));
			list.put(d);
		}
		return (near.isEmpty() ? fail("Sorry, no taxi is free near you right now.", null)
				: ok(near.size() + " drivers found near you.")).put("userInfo", list);
	}

	static JSONObject makeJob(Map<String, String> user, Map<String, String> p, boolean all) throws Exception {
		for (Map<String, String> j : jobs.values()) {
			if (j.get("passenger_id").equals(user.get("id")) && isOpen(j)) {
				Object id = all ? j.get("id") : (Object) Integer.valueOf(j.get("id"));
				return fail("You already have a booking in progress.", null).put("job_id", id);
			}
		}
		if (!all && !isFree(p.get("req_driver_id"))) {
			return fail("That driver is not available.", null);
		}
		String id = Integer.toString(nextJob++);
		Map<String, String> job = map("id", id, "passenger_id", user.get("id"), "job_status", all ? "4" : "3",
				"req_driver_id", all ? "" : p.get("req_driver_id"), "driver_id", "", "on_board", "0",
				"source_arrived", "0", "arrived_flag", "0", "amount", "", "payment_type", "", "payment_status", "0",
				"transaction_no", "");
		for (String k : new String[] { "pick_addr", "pick_lat", "pick_long", "dest_addr", "num_of_pass", "disabled",
				"auto_tip", "default_tip", "distance", "device_date", "company_id" }) {
			job.put(k, p.get(k));
		}
		if (job.get("device_date").equals("")) {
			job.put("device_date", now());
		}
		job.put("pick_datetime", job.get("device_date"));
		jobs.put(id, job);
		if (all) {
			return ok("Your booking has been sent to the drivers near you.").put("job_id", id);
		}
		return ok("Your request has been sent to the driver. Job no. ").put("job_id", Integer.parseInt(id));
	}

	static JSONObject jobStatus(Map<String, String> job) throws Exception {
		int status = Integer.parseInt(job.get("job_status"));
		if (status == 7) {
			return fail("This booking was cancelled.", null).put("job_status", 7);
		}
		String[] messages = { "", "", "", "Waiting for " + name(job.get("req_driver_id")) + " to accept your request.",
				"Waiting for a driver to accept your request.", "Your driver is on the way.",
				job.get("req_driver_id").equals("") ? "No driver could take your booking." : "The driver declined your request." };
		JSONObject a = ok(status != 5 ? messages[status] : job.get("on_board").equals("1") ? "You are on board."
				: job.get("source_arrived").equals("1") ? "Your driver has arrived." : messages[status])
				.put("job_status", status);
		if (status == 5) {
			String id = job.get("driver_id");
			double[] at = position(id);
			JSONArray last = new JSONArray();
			List<double[]> track = tracks.get(id);
			for (int i = track.size() - 1; i >= Math.max(0, track.size() - 5); i--) {
				last.put(new JSONObject().put("lat", Double.toString(track.get(i)[0])).put("long", Double.toString(track.get(i)[1])));
			}
			a.put("on_board", job.get("on_board")).put("source_arrived", job.get("source_arrived"));
			a.put("driver_info", driverJson(id).put("mobile_num", drivers.get(id).get("mobile_num"))
					.put("driver_lat", Double.toString(at[0])).put("driver_long", Double.toString(at[1])).put("last_locations", last));
		}
		return a;
	}

	static JSONObject travel(Map<String, String> job) throws Exception {
		JSONArray location = new JSONArray();
		if (!job.get("driver_id").equals("")) {
			List<double[]> track = tracks.get(job.get("driver_id"));
			for (double[] at : track.subList(Math.max(0, track.size() - 5), track.size())) {
				location.put(new JSONObject().put("lat", at[0]).put("long", at[1]));
			}
		}
		if (!job.get("job_status").equals("5")) {
			return fail("Your trip has not started.", "x").put("location", location);
		}
		String flag = job.get("arrived_flag");
		String message = flag.equals("0") ? "You are on your way."
				: flag.equals("1") ? "You have arrived at your destination. The fare is $" + job.get("amount") + "."
						: job.get("payment_type").equals("Cash") ? "Please pay the driver $" + job.get("amount") + " in cash."
						: "The driver has changed the fare to $" + job.get("amount") + ".";
		return ok(message).put("location", location).put("arrived_flag", flag).put("amount", job.get("amount"))
				.put("payment_type", job.get("payment_type"));
	}

	static JSONObject payment(Map<String, String> job, Map<String, String> p) throws Exception {
		if (job.get("arrived_flag").equals("0") || job.get("amount").equals("")) {
			return fail("This trip has no fare to pay yet.", null);
		} else if (job.get("payment_status").equals("1")) {
			return ok("This trip has been paid.").put("payment_status", "1").put("transaction_no", job.get("transaction_no"));
		} else if (p.get("pay_status").equals("cancel")) {
			job.put("payment_type", "Cash");
			return ok("Please pay the driver in cash.").put("payment_status", "0");
		} else if (!approve) {
			return ok("Your payment was declined.").put("payment_status", "0");
		}
		job.put("payment_status", "1");
		job.put("payment_type", "App");
		job.put("transaction_no", "TX" + (nextTransaction++));
		return ok("Your payment of $" + job.get("amount") + " was approved.").put("payment_status", "1")
				.put("transaction_no", job.get("transaction_no"));
	}

	static JSONObject history(Map<String, String> user) throws Exception {
		JSONArray list = new JSONArray();
		List<Map<String, String>> all = new ArrayList<Map<String, String>>(jobs.values());
		for (int i = all.size() - 1; i >= 0; i--) {
			Map<String, String> j = all.get(i);
			if (j.get("passenger_id").equals(user.get("id")) && !j.get("driver_id").equals("")) {
				JSONObject h = new JSONObject().put("drop_addr", j.get("dest_addr"));
				for (String k : new String[] { "id", "device_date", "pick_addr", "pick_datetime" }) {
					h.put(k, j.get(k));
				}
				list.put(h);
			}
		}
		return list.length() == 0 ? fail("You have no trips yet.", null) : ok("Your trips").put("job_his", list);
	}

	static JSONObject historyDetails(Map<String, String> job, Map<String, String> user) throws Exception {
		if (job == null || !job.get("passenger_id").equals(user.get("id")) || job.get("driver_id").equals("")) {
			return fail("No such trip.", null);
		}
		JSONObject d = driverJson(job.get("driver_id")), rating = new JSONObject();
		JSONObject his = new JSONObject().put("mob_num", drivers.get(job.get("driver_id")).get("mobile_num"))
				.put("d_first_name", d.get("driver_fname")).put("d_last_name", d.get("driver_lname"))
				.put("d_total_feedback", d.get("total_feedback")).put("business_company", d.get("company_name"))
				.put("d_rating", d.get("rating")).put("d_user_img", d.get("driver_img"));
		for (String k : SUB_RATINGS) {
			if (job.containsKey(k)) {
				rating.put(k, job.get(k));
			}
		}
		return ok("Trip details").put("job_his", his).put("rating", rating);
	}

	// ---- helpers ----

	static JSONObject ok(String message) throws Exception {
		return new JSONObject().put("status", "1").put("message", message);
	}

	/** A status "0" answer; screens that read job_status or location first get them too (when v is set). */
	static JSONObject fail(String message, String v) throws Exception {
		JSONObject a = new JSONObject().put("status", "0").put("message", message);
		return v == null ? a : a.put("job_status", 0).put("location", new JSONArray());
	}

	static JSONObject userAnswer(Map<String, String> user, String message) throws Exception {
		JSONObject info = new JSONObject();
		for (String k : USER_KEYS) {
			info.put(k, user.get(k));
		}
		return ok(message).put("user_info", new JSONArray().put(info));
	}

	/** id, names, company, rating (mean of the trips' sub-ratings, "" when none), total_feedback, driver_img. */
	static JSONObject driverJson(String id) throws Exception {
		Map<String, String> d = drivers.get(id);
		double sum = 0;
		int count = 0;
		for (Map<String, String> j : jobs.values()) {
			if (id.equals(j.get("driver_id")) && j.containsKey(SUB_RATINGS[0])) {
				for (String k : SUB_RATINGS) {
					sum += Double.parseDouble(j.get(k)) / SUB_RATINGS.length;
				}
				count++;
			}
		}
		return new JSONObject().put("id", id).put("driver_fname", d.get("driver_fname"))
				.put("driver_lname", d.get("driver_lname")).put("company_name", d.get("company_name"))
				.put("rating", count == 0 ? "" : fmt(sum / count)).put("total_feedback", Integer.toString(count))
				.put("driver_img", d.get("driver_img"));
	}

	static boolean isOpen(Map<String, String> j) {
		return j.get("job_status").matches("[345]") && j.get("arrived_flag").equals("0");
	}

	static boolean isFree(String driverId) {
		if (driverId == null || !drivers.containsKey(driverId)) {
			return false;
		}
		for (Map<String, String> j : jobs.values()) {
			if (driverId.equals(j.get("driver_id")) && isOpen(j)) {
				return false;
			}
		}
		return true;
	}

	static double[] position(String driverId) {
		List<double[]> track = tracks.get(driverId);
		return track.get(track.size() - 1);
	}

	static String name(String driverId) {
		return drivers.containsKey(driverId) ? drivers.get(driverId).get("driver_fname") : "the driver";
	}

	/** Great-circle (haversine) distance in km. */
	static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371.0 * Math.asin(Math.sqrt(a));
	}

	static double num(String s) {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String fmt(double d) {
		return String.format(Locale.US, "%.1f", d);
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	static Map<String, String> map(String... kv) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	// ---- the drivers' side and the billing provider, for tests and runs only ----

	/** The driver takes the job offered to them (job_status 3 to them, or 4 to all): job_status 5. */
	public static synchronized boolean acceptJob(String jobId, String driverId) {
		Map<String, String> j = jobs.get(jobId);
		if (j == null || !isFree(driverId) || !(j.get("job_status").equals("4")
				|| j.get("job_status").equals("3") && j.get("req_driver_id").equals(driverId))) {
			return false;
		}
		j.put("job_status", "5");
		j.put("driver_id", driverId);
		return true;
	}

	/** The driver turns the job down (offered to them, or to all): job_status 6. */
	public static synchronized boolean declineJob(String jobId, String driverId) {
		Map<String, String> j = jobs.get(jobId);
		if (j == null || !(j.get("job_status").equals("4")
				|| j.get("job_status").equals("3") && j.get("req_driver_id").equals(driverId))) {
			return false;
		}
		j.put("job_status", "6");
		return true;
	}

	public static synchronized void moveDriver(String driverId, double lat, double lng) {
		tracks.get(driverId).add(new double[] { lat, lng });
	}

	public static synchronized boolean arrivedAtPickup(String jobId) {
		return set(jobId, "0", "source_arrived", "1");
	}

	public static synchronized boolean onBoard(String jobId) {
		return set(jobId, "0", "source_arrived", "1") && set(jobId, "0", "on_board", "1")
				&& set(jobId, "0", "pick_datetime", now());
	}

	/** At the destination: arrived_flag "1" with the fare and the payment type ("App" or "Cash"). */
	public static synchronized boolean atDestination(String jobId, String amount, String paymentType) {
		return set(jobId, "0", "amount", amount) && set(jobId, "0", "payment_type", paymentType)
				&& set(jobId, "0", "arrived_flag", "1");
	}

	/** After arrival, the driver changes the fare: arrived_flag "2". */
	public static synchronized boolean changeFare(String jobId, String amount) {
		return set(jobId, "[12]", "amount", amount) && set(jobId, "[12]", "arrived_flag", "2");
	}

	/** After arrival, the driver takes the fare in cash instead: payment_type "Cash", arrived_flag "2". */
	public static synchronized boolean paidInCash(String jobId) {
		return set(jobId, "[12]", "payment_type", "Cash") && set(jobId, "[12]", "arrived_flag", "2");
	}

	/** While down, every call of the API answers a PHP error page instead of JSON. */
	public static synchronized void databaseDown(boolean down) {
		TaxiApi.down = down;
	}

	/** Whether the billing provider approves payments (false, unpaid, until a test says so). */
	public static synchronized void approvePayments(boolean yes) {
		approve = yes;
	}

	static boolean set(String jobId, String arrivedFlags, String key, String value) {
		Map<String, String> j = jobs.get(jobId);
		if (j == null || !j.get("job_status").equals("5") || !j.get("arrived_flag").matches(arrivedFlags)) {
			return false;
		}
		j.put(key, value);
		return true;
	}

	// ---- reads for tests ----

	/** Registers a passenger as register.php does; answers a copy of the stored fields (id, service_token, …). */
	public static synchronized Map<String, String> addPassenger(String first, String last, String email, String mobile,
			String pass) {
		return new LinkedHashMap<String, String>(newUser(first, last, email, mobile, pass));
	}

	/** A copy of the stored passenger (incl. pass, facebook_id, user_img, credit_card_img), or null. */
	public static synchronized Map<String, String> passenger(String email) {
		Map<String, String> u = users.get(email.toLowerCase(Locale.US));
		return u == null ? null : new LinkedHashMap<String, String>(u);
	}

	/** A copy of the passenger's newest job (id, job_status, driver_id, amount, payment_status, ratings, …), or null. */
	public static synchronized Map<String, String> lastJobOf(String email) {
		Map<String, String> u = users.get(email.toLowerCase(Locale.US)), last = null;
		for (Map<String, String> j : jobs.values()) {
			if (u != null && j.get("passenger_id").equals(u.get("id"))) {
				last = j;
			}
		}
		return last == null ? null : new LinkedHashMap<String, String>(last);
	}

	/** The bytes served at /taxiapi/<path>: an uploaded picture or a driver photo; null when none. */
	public static synchronized byte[] image(String path) {
		if (uploads.containsKey(path)) {
			return uploads.get(path);
		}
		File f = new File(DATA, path.substring(path.indexOf('/') + 1));
		try {
			return path.startsWith("images/") && !path.contains("..") && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
		} catch (Exception e) {
			return null;
		}
	}
}
