// Stand-in for the select pages of Studyii's backend: slxco.cshtml (XML rows), slxco2.php, ssls.cshtml (numbers),
// gettime.cshtml. Every answer is computed from the Store; attribute k of a row is named a0k/a1k (see Backend.Rows).
package studyii.backend;

import studyii.backend.Backend.Req;
import studyii.backend.Backend.Rows;
import studyii.backend.Store.Content;
import studyii.backend.Store.Division;
import studyii.backend.Store.Qna;
import studyii.backend.Store.Student;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class Reads {
    private final Store db;
    private final Images images;

    Reads(Store db, Images images) {
        this.db = db;
        this.images = images;
    }

    String answer(String page, Req r) {
        int type = r.i("type");
        return switch (page) {
            case "slxco.cshtml" -> slxco(type, r);
            case "slxco2.php" -> slxco2(type, r);
            case "ssls.cshtml" -> {
                Integer n = ssls(type, r);
                yield n == null ? null : String.valueOf(n);
            }
            case "gettime.cshtml" -> LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy_M_d_H_m_s"));
            default -> null;
        };
    }

    private String slxco(int type, Req r) {
        Rows x = new Rows();
        int iid = r.i("iid"), sid = r.i("sid"), no = r.i("no") > 0 ? r.i("no") : 16;
        switch (type) {
            case 14, 114 -> {                                    // login by administrator / manager key
                Store.Manager m = type == 114 ? db.managerByKey(r.s("k")) : null;
                Store.Institute in = type == 14 ? Store.first(db.institutes, i -> i.adminKey.equals(r.s("k"))) : m == null ? null : db.institute(m.iid);
                if (in != null && type == 14) x.row(in.id, in.name, in.limit, in.startDate, in.customization, in.custId, in.custKey);
                if (in != null && type == 114) x.row(in.id, in.name, in.limit, in.startDate, in.customization, in.custId, in.custKey, m.id, m.name);
            }
            case 10 -> {                                         // student (parent login) by key
                Student s = db.studentByKey(r.s("k"));
                if (s != null) {
                    int did = db.divisionIdsOf(s.id).stream().findFirst().orElse(-1);
                    x.row(s.id, s.name, did, db.divisionName(did), s.iid);
                }
            }
            case 1441 -> {
                Store.Institute in = db.institute(iid);
                if (in != null) x.row(in.id, in.name, in.info, in.customization, in.limit, in.startDate);
            }
            case 780 -> {
                Store.Institute in = db.institute(iid);
                if (in != null) x.row(in.tperm);
            }
            case 13, 113 -> {                                    // divisions: id, name, student count, kind
                for (Division d : type == 13 ? db.divisionsOf(iid) : db.divisionsOfManager(r.i("mid")))
                    x.row(d.id, d.name, db.studentsOf(d.id).size(), d.kind);
            }
            case 411, 412, 4111, 4112 -> {                       // one row per membership (R-STU)
                List<Object[]> rows = new ArrayList<>();
                for (Division d : db.divisionsForKey(iid, r.s("k"))) {
                    for (Student s : db.studentsOf(d.id)) {
                        rows.add(new Object[]{s.name, s.id, s.key, d.name, d.id, db.lastDate(s), s.bRead, db.contentsOf(s.id, false).size(),
                                db.lastFeedbackDate(s), db.contentsOf(s.id, true).size() - db.contentsOf(s.id, false).size(), s.year, s.dday, s.dateDetail, s.tuition});
                    }
                }
                Comparator<Object[]> byName = Comparator.comparing((Object[] o) -> (String) o[0]).thenComparing(o -> (int) o[1]);
                rows.sort(type % 2 == 1 ? byName : Comparator.comparing((Object[] o) -> (String) o[5]).thenComparing(byName));
                rows.forEach(x::row);
            }
            case 9111 -> {                                       // students per division
                for (Division d : db.divisionsForKey(iid, r.s("k"))) x.row(d.id, d.name, db.studentsOf(d.id).size());
            }
            case 511, 5111 -> {                                  // attendance of today (R-ATT)
                String today = LocalDate.now().toString();
                List<Object[]> rows = new ArrayList<>();
                for (Division d : db.divisionsForKey(iid, r.s("k"))) {
                    for (Student s : db.studentsOf(d.id)) {
                        List<Store.Attendance> a = Store.all(db.attendance, t -> t.sid == s.id && t.date.equals(today));
                        a.sort(Comparator.comparingInt(t -> t.id));
                        int state = a.isEmpty() ? -1 : a.get(a.size() - 1).type;
                        rows.add(new Object[]{s.name, s.id, s.key, d.id, state, memo(a, 1), memo(a, 0)});
                    }
                }
                rows.sort(Comparator.comparing((Object[] o) -> (String) o[0]).thenComparing(o -> (int) o[1]));
                rows.forEach(x::row);
            }
            case 542 -> {                                        // latest in (at=1) / out (at=0) of a student
                int at = r.i("at");
                Store.all(db.attendance, t -> t.sid == sid && t.iid == iid && t.type == at).stream()
                        .max(Comparator.comparing((Store.Attendance t) -> t.date).thenComparingInt(t -> t.id)).ifPresent(t -> {
                            String photo = "images/" + iid + "/" + sid + "/" + sid + (at == 1 ? "in" : "out") + t.date.substring(2).replace("-", "") + ".jpg";
                            x.row(t.date, t.time, t.memo, images.exists(photo) ? 1 : 0);
                        });
            }
            case 505 -> {                                        // attendance of a month
                String ym = String.format("%04d-%02d", r.i("year"), r.i("month"));
                for (Store.Attendance t : Store.all(db.attendance, t -> t.sid == sid && t.iid == iid && t.date.startsWith(ym)))
                    x.row(t.id, t.date, t.type, t.memo);
            }
            case 6500 -> {                                       // a student's divisions
                Student s = db.studentByKey(r.s("skey"));
                if (s != null && s.id == sid) for (int did : db.divisionIdsOf(sid)) x.row(s.checker, did, db.divisionName(did));
            }
            case 5012 -> Store.all(db.phones, p -> p.iid == iid && p.sid == sid).forEach(p -> x.row(p.number, p.name, p.id));
            case 20 -> Store.all(db.pushes, p -> p.sid == sid).forEach(p -> x.row(p.token, p.did));
            case 80000, 80001 -> page(x, db.contentsOf(sid, true), no, type == 80001 ? r.i("cid") : 0, this::adminRow);
            case 0, 1 -> page(x, db.contentsOf(sid, false), no, type == 1 ? r.i("cid") : 0, c -> parentRow(c, sid));
            case 6 -> page(x, Store.all(db.contentsOf(sid, false), c -> c.id > r.i("cid")), Integer.MAX_VALUE, 0, this::adminRow);
            case 642 -> {
                Content c = db.content(r.i("cid"));
                if (c != null) x.row(c.title, c.more, c.bPar);
            }
            case 9100, 9101, 91100, 91101 -> {                   // posts with a parent's feedback
                boolean all = type == 9100 || type == 91100;
                int num = r.i("num");
                Set<Integer> sids = type < 10000 ? db.keyOf(iid, r.s("key")) ? null : Set.of()
                        : db.studentIdsIn(db.divisionsOfManager(r.i("mid")));
                int inst = type < 10000 ? iid : db.manager(r.i("mid")) == null ? -1 : db.manager(r.i("mid")).iid;
                String dt = r.s("dt");
                int cid = r.i("cid");
                Store.all(db.contents, c -> c.iid == inst && !c.feedback.isEmpty() && (sids == null || sids.contains(c.sid))
                                && (all || c.datetime.compareTo(dt) < 0 || (c.datetime.equals(dt) && c.id < cid))).stream()
                        .sorted(Comparator.comparing((Content c) -> c.datetime).thenComparingInt(c -> c.id).reversed()).limit(num)
                        .forEach(c -> {
                            Student s = db.student(c.sid);
                            int did = c.did > 0 ? c.did : db.divisionIdsOf(c.sid).stream().findFirst().orElse(-1);
                            x.row(c.feedback, c.id, c.datetime, c.type, c.sid, did, c.title, c.fileName, c.views,
                                    db.contentsOf(c.sid, false).size(), s == null ? "" : s.name, db.divisionName(did), c.feedback2, "", "", c.atc);
                        });
            }
            case 8100, 8101 -> {                                 // what the institute wrote; a multi-send is one row
                if (!db.keyOf(iid, r.s("key"))) break;
                Map<Integer, List<Content>> batches = new LinkedHashMap<>();
                Store.all(db.contents, c -> c.iid == iid && c.bPar == 0).stream().sorted(Comparator.comparingInt((Content c) -> c.id).reversed())
                        .forEach(c -> batches.computeIfAbsent(c.batch > 0 ? c.batch : -c.id, k -> new ArrayList<>()).add(c));
                int cursor = type == 8101 ? r.i("cid") : Integer.MAX_VALUE;
                batches.values().stream().map(l -> l.get(l.size() - 1)).filter(c -> c.id < cursor).limit(r.i("num")).forEach(c -> {
                    Student s = db.student(c.sid);
                    int did = c.did > 0 ? c.did : db.divisionIdsOf(c.sid).stream().findFirst().orElse(-1);
                    int cnt = c.batch > 0 ? (int) db.contents.stream().filter(o -> o.batch == c.batch).count() : 1;
                    x.row(c.title, c.type, c.more, c.feedback, c.fileName, c.bPar, c.sid, cnt, c.datetime, c.sender, c.isSent, c.id,
                            c.feedback2, s == null ? "" : s.name, db.divisionName(did), c.atc);
                });
            }
            case 30, 300 -> {                                    // titles written before
                Store.Manager m = type == 300 ? db.managerByKey(r.s("k")) : null;
                Store.Institute in = type == 300 ? Store.first(db.institutes, i -> i.adminKey.equals(r.s("k"))) : db.institute(iid);
                Predicate<Content> mine = m != null ? c -> c.mid == m.id : in != null ? c -> c.iid == in.id : c -> false;
                Store.all(db.contents, c -> c.bPar == 0 && mine.test(c)).stream().sorted(Comparator.comparingInt((Content c) -> c.id).reversed())
                        .map(c -> c.title).distinct().limit(no).forEach(x::row);
            }
            case 130, 131, 1300, 1310 -> {                       // QnA of the institute / of a manager's students
                boolean inst = type < 1000;
                Set<Integer> sids = inst ? null : db.studentIdsIn(db.divisionsOfManager(r.i("mid")));
                int cursor = type == 131 || type == 1310 ? r.i("messageid") : Integer.MAX_VALUE;
                Store.all(db.qnas, q -> (inst ? q.iid == iid : sids.contains(q.sid)) && q.id < cursor).stream()
                        .sorted(Comparator.comparingInt((Qna q) -> q.id).reversed()).limit(no).forEach(q -> {
                            Student s = db.student(q.sid);
                            x.row(q.id, q.message, q.toInst, q.sender, q.sid, s == null ? "" : s.name, q.datetime, q.reply, q.replyDate, q.counts);
                        });
            }
            case 120, 121, 122 -> {                              // QnA of one student, newest first
                int id = r.i("messageid");
                List<Qna> l = Store.all(db.qnas, q -> q.sid == sid && q.iid == iid && (type == 120 || (type == 121 ? q.id < id : q.id > id)));
                l.sort(Comparator.comparingInt((Qna q) -> q.id).reversed());
                if (type != 122) l = l.subList(0, Math.min(no, l.size()));
                for (Qna q : l) x.row(q.id, q.message, q.sid, q.datetime, q.toInst, q.reply, q.replyDate, q.counts, q.tuition, q.sender, q.bPay, q.paylink);
                if (r.i("bAdmin") == 0) {                        // the parent has now read the institute's messages and answers
                    l.stream().filter(q -> q.toInst == 0 || !q.reply.isEmpty()).forEach(q -> q.counts = 1);
                }
            }
            case 9 -> Store.all(db.macros, m -> m.iid == iid).stream().sorted(Comparator.comparingInt((Store.Macro m) -> m.id).reversed())
                    .forEach(m -> x.row(m.id, m.text));
            case 41 -> {
                if (db.keyOf(iid, r.s("key"))) Store.all(db.managers, m -> m.iid == iid).forEach(m -> x.row(m.id, m.name, m.key, m.iid, m.created, m.workerKey));
            }
            case 4040 -> {
                if (db.keyOf(iid, r.s("key")))
                    Store.all(db.mappings, m -> m.mid == r.i("managerid")).forEach(m -> x.row(m.id, m.did, db.division(m.did) == null ? m.dname : db.divisionName(m.did)));
            }
            case 6004, 6005, 6024, 6025 -> {                     // institute notices / menu, parent view
                int ct = type < 6020 ? 2 : 20;
                page(x, Store.all(db.contents, c -> c.iid == iid && c.type == ct && c.isSent == 1), no, type % 2 == 1 ? r.i("cid") : 0,
                        c -> new Object[]{c.id, c.title, c.datetime, c.fileName, c.views, c.type, c.more, c.atc, c.bUp, hidden(c, sid)});
            }
            case 2222, 3333 -> {                                 // bulletins of the student's divisions
                List<Integer> dids = db.divisionIdsOf(sid);
                page(x, Store.all(db.contents, c -> c.type == 1 && c.isSent == 1 && dids.contains(c.did)), no, type == 3333 ? r.i("cid") : 0,
                        c -> new Object[]{c.id, c.title, c.datetime, c.fileName, c.views, c.type, c.more, db.divisionName(c.did), c.did, c.atc, c.bUp, hidden(c, sid)});
            }
            case 80002, 80003, 80004, 80005, 80024, 80025 -> {   // staff bulletin lists with drafts
                Predicate<Content> p = type < 80004 ? c -> c.type == 1 && c.did == r.i("did") : type < 80020 ? c -> c.type == 2 && c.iid == iid : c -> c.type == 20 && c.iid == iid;
                page(x, Store.all(db.contents, p), no, type % 2 == 1 ? r.i("cid") : 0,
                        c -> new Object[]{c.id, c.title, c.datetime, c.fileName, c.views, c.type, c.more, c.isSent, c.atc, c.bUp});
            }
            case 51 -> {
                String ym = String.format("%04d-%02d", r.i("year"), r.i("month"));
                Store.all(db.schedules, s -> s.did == r.i("did") && s.iid == iid && s.date.startsWith(ym)).forEach(s -> x.row(s.id, s.date));
            }
            case 52 -> {
                String d = String.format("%04d-%02d-%02d", r.i("year"), r.i("month"), r.i("day"));
                Store.all(db.schedules, s -> s.did == r.i("did") && s.iid == iid && s.date.equals(d)).forEach(s -> x.row(s.memo, s.id));
            }
            case 90 -> {
                Student s = db.student(sid);
                if (s != null && s.iid == iid && s.memo != null) x.row(s.memo);   // none until one is saved
            }
            case 31, 32 -> Store.all(db.infos, i -> i.type == r.i("intype") && (type == 31 || i.id < r.i("inid"))).stream()
                    .sorted(Comparator.comparingInt((Store.Info i) -> i.id).reversed()).limit(no).forEach(i -> x.row(i.id, i.title, i.datetime, i.url));
            default -> { return null; }
        }
        return x.toString();
    }

    /** Contents newest first, those older than cursor (cursor 0 = first page), at most no. */
    private static void page(Rows x, List<Content> l, int no, int cursor, Function<Content, Object[]> row) {
        l.stream().filter(c -> cursor <= 0 || c.id < cursor).sorted(Comparator.comparingInt((Content c) -> c.bUp).thenComparingInt(c -> c.id).reversed())
                .limit(no).forEach(c -> x.row(row.apply(c)));
    }

    private Object[] adminRow(Content c) {
        return new Object[]{c.id, c.title, c.datetime, c.fileName, c.views, c.feedback, c.type, c.more, c.isSent, c.feedback2, c.bPar, c.atc, c.sender};
    }

    private Object[] parentRow(Content c, int sid) {
        return new Object[]{c.id, c.title, c.datetime, c.fileName, c.views, c.feedback, c.type, c.more, c.feedback2, c.bPar, c.atc, c.sender, hidden(c, sid)};
    }

    private int hidden(Content c, int sid) {
        return db.hidden.contains(c.id + ":" + sid) ? 1 : 0;
    }

    private static String memo(List<Store.Attendance> day, int type) {
        return day.stream().filter(t -> t.type == type).map(t -> t.memo).reduce((a, b) -> b).orElse("");
    }

    private String slxco2(int type, Req r) {
        Rows x = new Rows();
        int iid = r.i("iid"), survey = r.i("surveyid");
        switch (type) {
            case 0, 1 -> Store.all(db.surveys, s -> s.iid == iid && (type == 0 || s.id < survey)).stream()
                    .sorted(Comparator.comparingInt((Store.Survey s) -> s.id).reversed()).limit(r.i("num")).forEach(s -> x.row(s.id, s.iid, s.title, s.date));
            case 2 -> Store.all(db.surveys, s -> s.id == survey).forEach(s -> x.row(s.title, s.detail, s.date, s.attachName, s.attachCount, s.originals, s.exts));
            case 3 -> Store.all(db.options, o -> o.surveyId == survey).forEach(o -> x.row(o.id, o.text));
            case 4 -> Store.all(db.answers, a -> a.surveyId == survey && a.sid == r.i("sid")).forEach(a -> x.row(a.id, a.optionId, a.date, a.secret));
            case 5 -> Store.all(db.answers, a -> a.surveyId == survey).stream().collect(Collectors.groupingBy(a -> a.optionId, LinkedHashMap::new, Collectors.counting()))
                    .forEach((o, n) -> x.row(o, n));
            case 6 -> { return db.institute(iid) != null ? "ok" : "no institute"; }
            case 60 -> {                                          // the prepaid pay menu: the new pay system (0x80)
                Store.Institute in = db.institute(iid);
                Student s = db.student(r.i("sid"));
                return in != null && s != null && s.iid == iid && (in.customization & 0x80) != 0 ? "ok" : "no";
            }
            default -> { return null; }
        }
        return x.toString();
    }

    private Integer ssls(int type, Req r) {
        int iid = r.i("iid");
        return switch (type) {
            case 1 -> Store.all(db.divisions, d -> d.iid == iid && d.name.equals(r.s("dn"))).stream().mapToInt(d -> d.id).max().orElse(-1);
            case 2 -> {
                Student s = db.studentByKey(r.s("k"));
                yield s == null ? -1 : s.id;
            }
            case 3 -> maxId(c -> c.sid == r.i("sid"));
            case 4 -> maxId(c -> c.type == 1 && c.did == r.i("did"));
            case 5 -> maxId(c -> c.type == 2 && c.iid == iid);
            case 520 -> maxId(c -> c.type == 20 && c.iid == iid);
            case 6 -> db.macros.stream().filter(m -> m.iid == iid).mapToInt(m -> m.id).max().orElse(0);
            case 9 -> (int) db.students.stream().filter(s -> s.iid == iid).count();
            case 80 -> db.studentsOf(r.i("did")).stream().mapToInt(s -> db.divisionIdsOf(s.id).size()).min().orElse(0);
            case 120 -> Store.all(db.qnas, q -> q.iid == iid && q.sid == r.i("sid")).stream().max(Comparator.comparingLong(q -> q.touched)).map(q -> q.id).orElse(-1);
            default -> null;
        };
    }

    private int maxId(Predicate<Content> p) {
        return db.contents.stream().filter(p).mapToInt(c -> c.id).max().orElse(0);
    }
}
