// Stand-in for the write pages of Studyii's backend: exif/exuf/exdse.cshtml, pexif/pexuf.cshtml (POST), exuf2.php,
// upload.cshtml, remake.php, rpic/rmember/cmember.cshtml, push, share links, reports. Each answers "ok" when done.
package studyii.backend;

import studyii.backend.Backend.Req;
import studyii.backend.Store.Content;
import studyii.backend.Store.Qna;
import studyii.backend.Store.Student;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

final class Writes {
    private static final String OK = "ok", FAIL = "fail";
    private final Store db;
    private final Images images;

    Writes(Store db, Images images) {
        this.db = db;
        this.images = images;
    }

    String answer(String page, Req r) {
        try {
            int type = r.i("type");
            return switch (page) {
                case "exif.cshtml" -> exif(type, r);
                case "exuf.cshtml" -> exuf(type, r);
                case "exdse.cshtml" -> exdse(type, r);
                case "pexif.cshtml" -> pexif(type, r);
                case "pexuf.cshtml" -> pexuf(type, r);
                case "exuf2.php" -> {
                    Store.Answer a = Store.first(db.answers, x -> x.id == r.i("answerid") && x.sid == r.i("sid") && x.secret.equals(r.s("secret")));
                    if (type != 0 || a == null) yield FAIL;
                    a.optionId = r.i("optionid");
                    a.date = Store.now();
                    yield OK;
                }
                case "upload.cshtml" -> {
                    if (r.file == null || r.s("fname").isEmpty()) yield FAIL;
                    images.upload(r.s("dir"), r.s("fname"), Backend.num(r.s("rotate"), 0), r.s("watermark").equals("1"), r.file);
                    yield OK;
                }
                case "remake.php" -> {
                    images.remake(dir(r.s("dir")), r.i("piccount"), r.s("filename"));
                    yield OK;
                }
                case "rpic.cshtml" -> {
                    if (!r.s("fname").contains("../")) images.delete(r.s("dir"), r.s("fname"));
                    yield OK;
                }
                case "rmember.cshtml" -> {
                    images.deleteTree("images/" + r.i("iID") + "/" + (r.i("type") == 1 ? "Bulletin/" : "") + r.i("aID"));
                    yield OK;
                }
                case "cmember.cshtml" -> {
                    String d = "images/" + r.i("iID") + "/" + r.i("aID") + "/";
                    images.mkdirs(d + "small");
                    images.mkdirs(d + "large");
                    yield OK;
                }
                case "mhgsu.cshtml" -> {                        // a public page for a post; answers its address
                    db.pages.add(r.i("cid") + "|" + r.s("dir") + "/" + r.s("fname"));
                    yield "http://" + r.host + "/s/" + db.pages.size();
                }
                case "report.php" -> {
                    Content c = db.content(r.i("cid"));
                    if (c == null) yield FAIL;
                    c.reported = true;
                    yield OK;
                }
                case "getfiles.php" -> {
                    StringBuilder b = new StringBuilder();
                    for (String f : images.list("images/" + r.i("iid") + "/" + r.i("sid") + "/large")) b.append(f).append("<br>");
                    yield b.toString();
                }
                case "dopush_post.cshtml" -> {
                    for (String token : db.tokensFor(r.i("ty"), r.s("akey"))) db.sent.add(new Store.Sent(token, r.s("type"), r.s("msg"), "", r.s("akey")));
                    yield OK;
                }
                case "dopush_to_admin.cshtml" -> {              // to the institute's staff: FCM type 60, ct = ty
                    db.sent.add(new Store.Sent("institute:" + r.i("iid"), "60", r.s("msg"), r.s("ty"), r.s("sid")));
                    yield OK;
                }
                case "comments_from_customer.php" -> {
                    db.reports.add(r.s("sender") + "\n" + r.s("report"));
                    yield OK;
                }
                default -> null;
            };
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The page of a shared post (mhgsu). */
    byte[] page(int n) {
        if (n < 1 || n > db.pages.size()) return null;
        String[] p = db.pages.get(n - 1).split("\\|", 2);
        Content c = db.content(Backend.num(p[0], -1));
        String title = c == null ? "" : c.title.replace("&", "&amp;").replace("<", "&lt;");
        return ("<html><body><p>" + title + "</p><img src=\"" + p[1].replace("\"", "") + "\"></body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private static String dir(String d) {
        return d.endsWith("/") ? d : d + "/";
    }

    private static String date(String ymd) {                    // "2024-3-7" -> "2024-03-07"
        String[] p = ymd.trim().split("-");
        return LocalDate.of(Backend.num(p[0], 1970), Backend.num(p[1], 1), Backend.num(p[2], 1)).toString();
    }

    private String exif(int type, Req r) {
        int iid = r.i("iid"), sid = r.i("sid");
        switch (type) {
            case 1 -> {                                          // division: name, iid
                List<String> v = r.vals(null);
                int inst = Backend.num(v.get(1), -1);
                if (db.institute(inst) == null || v.get(0).isEmpty()) return FAIL;
                Store.Division d = new Store.Division();
                d.id = db.id();
                d.iid = inst;
                d.name = v.get(0);
                d.sort = db.divisions.stream().mapToInt(x -> x.sort).max().orElse(0) + 1;
                db.divisions.add(d);
            }
            case 400 -> {                                        // student: key, name, division
                List<String> v = r.vals(null);
                Store.Division d = db.division(Backend.num(v.get(2), -1));
                if (d == null || d.iid != iid || v.get(0).isEmpty() || db.keyInUse(v.get(0))) return FAIL;
                Student s = new Student();
                s.id = db.id();
                s.iid = iid;
                s.key = v.get(0);
                s.name = v.get(1);
                db.students.add(s);
                db.members.add(new Store.Member(s.id, d.id));
            }
            case 49 -> {                                         // one more division for a student
                Student s = db.student(sid);
                Store.Division d = db.division(r.i("ndid"));
                if (s == null || d == null || d.iid != s.iid || db.divisionIdsOf(sid).contains(d.id)) return FAIL;
                db.members.add(new Store.Member(sid, d.id));
            }
            case 5012 -> {
                if (db.student(sid) == null) return FAIL;
                Store.Phone p = new Store.Phone();
                p.id = db.id();
                p.iid = iid;
                p.sid = sid;
                p.number = r.s("pn");
                p.name = r.s("nm");
                db.phones.add(p);
            }
            case 313 -> {                                        // push registration of a parent's device
                db.pushes.removeIf(p -> p.token.equals(r.s("key")) && p.sid == sid);
                Store.Push p = new Store.Push();
                p.token = r.s("key");
                p.sid = sid;
                p.did = r.i("did");
                p.iid = iid;
                db.pushes.add(p);
            }
            case 2 -> {                                          // macro: iid, text
                List<String> v = r.vals(null);
                Store.Macro m = new Store.Macro();
                m.id = db.id();
                m.iid = Backend.num(v.get(0), -1);
                m.text = v.get(1);
                db.macros.add(m);
            }
            case 40001, 40002 -> {                               // pay requests: one message per student
                List<Integer> ids = r.ids("ids"), pas = r.ids("pas");
                for (int k = 0; k < ids.size(); k++) {
                    Student s = db.student(ids.get(k));
                    if (s == null || s.iid != iid) continue;
                    Qna q = qna(s.id, iid, r.text("title"), 0, -1);
                    q.tuition = k < pas.size() ? pas.get(k) : 0;
                    q.bPay = 1;
                    if (type == 40002) q.paylink = "http://dbserver2.studyhub.example/paysystem/hs/pay.php?custId=" + r.s("custId") + "&mid=" + q.id;   // the payment service's page, not rebuilt
                }
            }
            case 5050 -> {                                       // attendance for each student of msid
                for (int id : r.ids("msid")) {
                    List<String> v = r.vals(String.valueOf(id));
                    if (db.student(id) == null || v.size() < 5) continue;
                    Store.Attendance a = new Store.Attendance();
                    a.id = db.id();
                    a.sid = id;
                    a.iid = Backend.num(v.get(1), iid);
                    a.date = date(v.get(2));
                    a.type = Backend.num(v.get(3), 0);
                    a.memo = v.get(4);
                    a.time = Integer.parseInt(LocalTime.now().format(DateTimeFormatter.ofPattern("Hmmss")));
                    db.attendance.add(a);
                }
            }
            case 10 -> {                                         // manager: name, key, iid
                List<String> v = r.vals(null);
                int inst = Backend.num(v.get(2), -1);
                if (db.institute(inst) == null || v.get(1).isEmpty() || db.keyInUse(v.get(1))) return FAIL;
                Store.Manager m = new Store.Manager();
                m.id = db.id();
                m.iid = inst;
                m.name = v.get(0);
                m.key = v.get(1);
                db.managers.add(m);
            }
            case 11 -> {                                         // manager -> division: mid, did, division name
                List<String> v = r.vals(null);
                Store.Manager m = db.manager(Backend.num(v.get(0), -1));
                Store.Division d = db.division(Backend.num(v.get(1), -1));
                if (m == null || d == null || d.iid != m.iid || Store.first(db.mappings, x -> x.mid == m.id && x.did == d.id) != null) return FAIL;
                Store.Mapping mp = new Store.Mapping();
                mp.id = db.id();
                mp.mid = m.id;
                mp.did = d.id;
                mp.dname = v.get(2);
                db.mappings.add(mp);
            }
            case 6000 -> db.hidden.add(r.i("cid") + ":" + sid);
            case 89120 -> {                                      // QnA message: text, sid, iid, 1 = from the parent
                List<String> v = r.vals(null);
                Student s = db.student(Backend.num(v.get(1), -1));
                if (s == null) return FAIL;
                qna(s.id, Backend.num(v.get(2), s.iid), v.get(0), Backend.num(v.get(3), 0), r.i("mid"));
            }
            case 89121, 89122 -> {                               // reply of the parent / of the institute
                Qna q = db.qna(r.i("messageid"));
                if (q == null || q.sid != sid) return FAIL;
                q.reply = r.text("re");
                q.replyDate = Store.now();
                q.touched = ++db.seq;
                if (type == 89122 && db.manager(r.i("mid")) != null) q.sender = db.managerName(r.i("mid"));
                if (type == 89122) q.counts = 0;                 // a new answer, not read by the parent yet
            }
            case 51 -> {                                         // division schedule memo, one per day
                List<String> v = r.vals(null);
                String d = date(v.get(2));
                int did = Backend.num(v.get(0), -1), inst = Backend.num(v.get(1), -1);
                if (Store.first(db.schedules, s -> s.did == did && s.iid == inst && s.date.equals(d)) != null) return FAIL;
                Store.Schedule s = new Store.Schedule();
                s.id = db.id();
                s.did = did;
                s.iid = inst;
                s.date = d;
                s.memo = v.get(3);
                db.schedules.add(s);
            }
            default -> { return null; }
        }
        return OK;
    }

    private Qna qna(int sid, int iid, String message, int toInst, int mid) {
        Qna q = new Qna();
        q.id = db.id();
        q.sid = sid;
        q.iid = iid;
        q.message = message;
        q.toInst = toInst;
        q.sender = toInst == 0 ? db.managerName(mid) : "";
        q.touched = ++db.seq;
        db.qnas.add(q);
        return q;
    }

    private String exuf(int type, Req r) {
        int sid = r.i("sid"), cid = r.i("cid");
        Student s = db.student(sid);
        Content c = db.content(cid);
        switch (type) {
            case 11 -> {
                Store.Division d = db.division(r.i("did"));
                if (d == null || r.s("name").isEmpty()) return FAIL;
                d.name = r.s("name");
            }
            case 3600 -> {                                       // swap two divisions' places
                Store.Division a = db.division(r.i("did1")), b = db.division(r.i("did2"));
                if (a == null || b == null) return FAIL;
                int t = a.sort;
                a.sort = b.sort;
                b.sort = t;
            }
            case 494 -> {
                if (s == null) return FAIL;
                s.name = r.s("name");
            }
            case 49 -> {                                         // move from division did to ndid
                Store.Division d = db.division(r.i("ndid"));
                if (s == null || d == null || d.iid != s.iid || !db.divisionIdsOf(sid).contains(r.i("did"))) return FAIL;
                db.members.removeIf(m -> m.sid == sid && m.did == r.i("did"));
                if (!db.divisionIdsOf(sid).contains(d.id)) db.members.add(new Store.Member(sid, d.id));
            }
            case 12 -> db.pushes.stream().filter(p -> p.sid == sid).forEach(p -> p.did = r.i("did"));
            case 13 -> {
                Store.Macro m = Store.first(db.macros, x -> x.id == r.i("mid"));
                if (m == null) return FAIL;
                m.text = r.text("mc");
            }
            case 20 -> {                                         // manager name and key
                Store.Manager m = db.manager(r.i("mid"));
                if (m == null || r.s("key").isEmpty() || (!m.key.equals(r.s("key")) && db.keyInUse(r.s("key")))) return FAIL;
                m.name = r.s("name");
                m.key = r.s("key");
            }
            case 1010 -> {
                Store.Manager m = db.manager(r.i("mid"));
                if (m == null || m.iid != r.i("iid") || !m.key.equals(r.s("key"))) return FAIL;
                m.workerKey = r.s("workerkey");
            }
            case 0, 100 -> {                                     // parent's feedback / institute's answer
                if (c == null) return FAIL;
                if (type == 0) {
                    c.feedback = r.text("fb");
                    c.feedbackDate = c.feedback.isEmpty() ? "" : Store.now();
                } else c.feedback2 = r.text("fb2");
            }
            case 2, 22 -> {                                      // view count; a parent's view marks the student's post read
                if (c == null) return FAIL;
                c.views = r.i("vc");
                Student owner = db.student(c.sid);
                if (type == 2 && owner != null) owner.bRead = 1;
            }
            case 5, 6 -> {                                       // a new post: unread
                for (int id : type == 5 ? List.of(sid) : r.ids("msid")) {
                    Student t = db.student(id);
                    if (t != null) t.bRead = 0;
                }
            }
            case 7, 8, 88 -> { if (s == null) return FAIL; }     // post and draft counts are counted from the posts
            case 8800 -> { if (db.institute(r.i("iid")) == null) return FAIL; }
            case 80000 -> {                                      // send a draft
                if (c == null || c.iid != r.i("iid")) return FAIL;
                c.isSent = 1;
            }
            case 120 -> {
                Qna q = db.qna(r.i("messageid"));
                if (q == null || q.sid != sid) return FAIL;
                q.reply = "";
                q.replyDate = "";
            }
            case 51, 951 -> {                                    // schedule memo, only if nobody changed it meanwhile
                Store.Schedule t = type == 51 ? Store.first(db.schedules, x -> x.id == sid)
                        : Store.first(db.schedules, x -> x.date.equals(date(r.s("sdate"))) && x.memo.equals(r.s("mor")));
                if (t == null || !t.memo.equals(r.s("mor"))) return FAIL;
                t.memo = r.s("m");
            }
            default -> { return null; }
        }
        return OK;
    }

    private String exdse(int type, Req r) throws IOException {
        int sid = r.i("sid"), iid = r.i("iid");
        Student s = db.student(sid);
        switch (type) {
            case 20 -> {
                Store.Division d = db.division(r.i("did"));
                if (d == null || !db.keyOf(d.iid, r.s("key"))) return FAIL;
                db.deleteDivision(d.id);
            }
            case 90 -> {                                         // leave one division
                if (s == null || !s.key.equals(r.s("k")) || !db.divisionIdsOf(sid).contains(r.i("did"))) return FAIL;
                db.members.removeIf(m -> m.sid == sid && m.did == r.i("did"));
            }
            case 0 -> {
                if (s == null || !s.key.equals(r.s("k"))) return FAIL;
                if (db.qnas.stream().anyMatch(q -> q.sid == sid && q.bPay == 1)) return "false";   // billing data
                db.deleteStudent(sid);
            }
            case 5012 -> { if (!db.phones.removeIf(p -> p.id == r.i("pid") && p.sid == sid)) return FAIL; }
            case 5 -> { if (!db.macros.removeIf(m -> m.id == r.i("mid"))) return FAIL; }
            case 1010 -> {
                Store.Manager m = db.manager(r.i("mid"));
                if (m == null || m.iid != iid || !m.key.equals(r.s("key"))) return FAIL;
                db.managers.remove(m);
                db.mappings.removeIf(x -> x.mid == m.id);
            }
            case 1111 -> { if (!db.mappings.removeIf(x -> x.id == r.i("mpid") && x.mid == r.i("mid"))) return FAIL; }
            case 1 -> {                                          // a post, if it belongs to kid (student / division / institute)
                Content c = db.content(r.i("cid"));
                int ct = r.i("ct"), kid = r.i("kid");
                if (c == null || (ct == 1 ? c.did : ct == 2 || ct == 20 ? c.iid : c.sid) != kid) return FAIL;
                db.contents.remove(c);
                db.hidden.removeIf(h -> h.startsWith(c.id + ":"));
            }
            case 6000 -> db.hidden.remove(r.i("cid") + ":" + sid);
            case 120 -> { if (!db.qnas.removeIf(q -> q.id == r.i("messageid") && q.sid == sid)) return FAIL; }
            case 505 -> db.attendance.removeIf(a -> a.sid == sid && a.iid == iid && a.date.equals(date(r.s("date"))));
            case 52, 952 -> {
                if (!db.schedules.removeIf(x -> x.did == r.i("did") && x.iid == iid && x.memo.equals(r.s("mor"))
                        && (type == 52 ? x.id == r.i("aid") : x.date.equals(date(r.s("sdate")))))) return FAIL;
            }
            case 3 -> db.pushes.removeIf(p -> p.token.equals(r.s("k")));
            case 80 -> {                                         // one picture of a post
                Content c = db.content(r.i("cid"));
                if (c == null) return FAIL;
                int ty = r.i("ty"), aid = r.i("aid");
                String dir = "images/" + iid + "/" + (ty == 2 ? aid + "/" : ty == 1 ? "Bulletin/" + aid + "/" : "Bulletin/All/");
                c.fileName = images.deletePicture(dir, r.s("filename"), r.i("del_index"), r.i("mp"));
                c.more = Math.max(0, r.i("mp") - 1);
            }
            default -> { return null; }
        }
        return OK;
    }

    private String pexif(int type, Req r) {
        switch (type) {
            case 1049, 11049, 11404, 801049 -> insert(r.vals(null), type == 801049, r.p.containsKey("atc") ? r.s("atc") : null, r.i("managerID"), 0);
            case 1059, 801059 -> {                               // the same post for each student of msid
                int batch = db.id();
                for (int id : r.ids("msid")) insert(r.vals(String.valueOf(id)), type == 801059, null, r.i("managerID"), batch);
            }
            case 50 -> {                                         // a schedule event for each student
                for (int id : r.ids("msids")) {
                    Store.Event e = new Store.Event();
                    e.sid = id;
                    e.iid = r.i("iid");
                    e.title = r.s("title");
                    e.text = r.s("text");
                    e.startDate = r.s("startdate");
                    e.startTime = r.s("starttime");
                    e.endDate = r.s("enddate");
                    e.endTime = r.s("endtime");
                    e.group = r.s("group");
                    db.events.add(e);
                }
            }
            default -> { return null; }
        }
        return OK;
    }

    /** val: sid, iid, did, title, datetime, file name, bPar, type, more pictures[, isSent], [atc]. */
    private void insert(List<String> v, boolean draft, String atc, int mid, int batch) {
        Content c = new Content();
        c.id = db.id();
        c.sid = Backend.num(v.get(0), -1);
        c.iid = Backend.num(v.get(1), -1);
        c.did = Backend.num(v.get(2), -1);
        c.title = v.get(3);
        c.datetime = v.get(4);
        c.fileName = v.get(5);
        c.bPar = Backend.num(v.get(6), 0);
        c.type = Backend.num(v.get(7), 0);
        c.more = Backend.num(v.get(8), 0);
        c.isSent = draft ? 0 : 1;
        c.atc = atc != null ? atc : v.size() > (draft ? 10 : 9) ? v.get(v.size() - 1) : "";
        c.mid = mid;
        c.sender = db.managerName(mid);
        c.batch = batch;
        db.contents.add(c);
    }

    private String pexuf(int type, Req r) {
        Content c = db.content(r.i("cid"));
        switch (type) {
            case 1109, 110 -> {
                if (c == null || c.iid != r.i("iid")) return FAIL;
                c.title = r.text("title");
                if (type == 1109) {
                    c.fileName = r.s("fn");
                    c.more = r.i("more");
                }
            }
            case 90 -> {
                Student s = db.student(r.i("sid"));
                if (s == null || s.iid != r.i("iid")) return FAIL;
                s.memo = r.text("m");
            }
            default -> { return null; }
        }
        return OK;
    }
}
