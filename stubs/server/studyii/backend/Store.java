// Stand-in for the storage of Studyii's backend (its database): plain collections, one per table,
// filled only from the seed file and from what the app sends.
package studyii.backend;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class Store {
    static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String NO_DATE = "1900-01-01 00:00:00";

    static String now() { return LocalDateTime.now().format(DT); }

    static final class Institute { int id, limit, customization, tperm; String name, adminKey, startDate, custId, custKey, info; }
    static final class Division { int id, iid, sort, kind; String name; }
    static final class Student { int id, iid, bRead, dday = 99, dateDetail, tuition; String name, key, year = "", checker = "", memo, created = now(); }
    static final class Member { int sid, did; Member(int sid, int did) { this.sid = sid; this.did = did; } }
    static final class Manager { int id, iid; String name, key, workerKey = "000", created = now(); }
    static final class Mapping { int id, mid, did; String dname; }
    static final class Content {
        int id, sid, iid, did, bPar, type, more, isSent = 1, mid = -1, views, bUp, batch;
        boolean reported;
        String title, datetime, fileName, atc = "", sender = "", feedback = "", feedback2 = "", feedbackDate = "";
    }
    static final class Macro { int id, iid; String text; }
    static final class Qna {
        int id, sid, iid, toInst, counts, tuition, bPay; long touched;
        String message, datetime = now(), reply = "", replyDate = "", sender = "", paylink = "";
    }
    static final class Survey { int id, iid; String title, detail = "", date = now(), attachName = "", originals = "", exts = ""; int attachCount; }
    static final class Option { int id, surveyId; String text; }
    static final class Answer { int id, surveyId, sid, optionId = -1; String date = "", secret; }
    static final class Attendance { int id, sid, iid, type, time; String date, memo; }
    static final class Schedule { int id, did, iid; String date, memo; }
    static final class Event { int sid, iid; String title, text, startDate, startTime, endDate, endTime, group; }
    static final class Phone { int id, iid, sid; String number, name; }
    static final class Push { String token; int sid, did, iid; }
    static final class Info { int id, type; String title, datetime, url; }
    static final class Sent { final String token, type, message, ct, aid;
        Sent(String token, String type, String message, String ct, String aid) { this.token = token; this.type = type; this.message = message; this.ct = ct; this.aid = aid; } }

    final List<Institute> institutes = new ArrayList<>();
    final List<Division> divisions = new ArrayList<>();
    final List<Student> students = new ArrayList<>();
    final List<Member> members = new ArrayList<>();
    final List<Manager> managers = new ArrayList<>();
    final List<Mapping> mappings = new ArrayList<>();
    final List<Content> contents = new ArrayList<>();
    final Set<String> hidden = new HashSet<>();          // "cid:sid"
    final List<Macro> macros = new ArrayList<>();
    final List<Qna> qnas = new ArrayList<>();
    final List<Survey> surveys = new ArrayList<>();
    final List<Option> options = new ArrayList<>();
    final List<Answer> answers = new ArrayList<>();
    final List<Attendance> attendance = new ArrayList<>();
    final List<Schedule> schedules = new ArrayList<>();
    final List<Event> events = new ArrayList<>();
    final List<Phone> phones = new ArrayList<>();
    final List<Push> pushes = new ArrayList<>();
    final List<Info> infos = new ArrayList<>();
    final List<Sent> sent = new ArrayList<>();           // push messages the app asked to send
    final List<String> reports = new ArrayList<>();      // customer-support messages
    final List<String> pages = new ArrayList<>();        // shared content pages (mhgsu), index+1 = page id
    private int nextId = 1;
    long seq;

    int id() { return nextId++; }

    static <T> T first(List<T> list, Predicate<T> p) {
        for (T t : list) if (p.test(t)) return t;
        return null;
    }

    static <T> List<T> all(List<T> list, Predicate<T> p) {
        return list.stream().filter(p).collect(Collectors.toList());
    }

    Institute institute(int iid) { return first(institutes, i -> i.id == iid); }
    Division division(int did) { return first(divisions, d -> d.id == did); }
    Student student(int sid) { return first(students, s -> s.id == sid); }
    Student studentByKey(String key) { return first(students, s -> s.key.equals(key)); }
    Manager manager(int mid) { return first(managers, m -> m.id == mid); }
    Manager managerByKey(String key) { return first(managers, m -> m.key.equals(key)); }
    Content content(int cid) { return first(contents, c -> c.id == cid); }
    Qna qna(int id) { return first(qnas, q -> q.id == id); }

    String divisionName(int did) { Division d = division(did); return d == null ? "" : d.name; }
    String managerName(int mid) { Manager m = manager(mid); return m == null ? "" : m.name; }

    boolean keyInUse(String key) {
        return studentByKey(key) != null || managerByKey(key) != null || first(institutes, i -> i.adminKey.equals(key)) != null;
    }

    /** Divisions of an institute in display order. */
    List<Division> divisionsOf(int iid) {
        List<Division> l = all(divisions, d -> d.iid == iid);
        l.sort(Comparator.comparingInt((Division d) -> d.sort).thenComparingInt(d -> d.id));
        return l;
    }

    /** Divisions mapped to a manager, in display order. */
    List<Division> divisionsOfManager(int mid) {
        Set<Integer> dids = mappings.stream().filter(m -> m.mid == mid).map(m -> m.did).collect(Collectors.toSet());
        Manager m = manager(mid);
        return m == null ? new ArrayList<>() : all(divisionsOf(m.iid), d -> dids.contains(d.id));
    }

    /** The divisions that the holder of key sees in institute iid: all for the administrator, the mapped ones for a manager. */
    List<Division> divisionsForKey(int iid, String key) {
        Institute in = institute(iid);
        if (in != null && in.adminKey.equals(key)) return divisionsOf(iid);
        Manager m = managerByKey(key);
        return m != null && m.iid == iid ? divisionsOfManager(m.id) : new ArrayList<>();
    }

    boolean keyOf(int iid, String key) {
        Institute in = institute(iid);
        Manager m = managerByKey(key);
        return in != null && (in.adminKey.equals(key) || (m != null && m.iid == iid));
    }

    List<Integer> divisionIdsOf(int sid) {
        List<Integer> l = new ArrayList<>();
        for (Member m : members) if (m.sid == sid) l.add(m.did);
        return l;
    }

    List<Student> studentsOf(int did) {
        Set<Integer> sids = members.stream().filter(m -> m.did == did).map(m -> m.sid).collect(Collectors.toCollection(LinkedHashSet::new));
        return all(students, s -> sids.contains(s.id));
    }

    Set<Integer> studentIdsIn(List<Division> divs) {
        Set<Integer> dids = divs.stream().map(d -> d.id).collect(Collectors.toSet());
        return members.stream().filter(m -> dids.contains(m.did)).map(m -> m.sid).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** A student's posts (per student and multi-send rows; bulletins carry student id -1). */
    List<Content> contentsOf(int sid, boolean withDrafts) {
        return all(contents, c -> c.sid == sid && (withDrafts || c.isSent == 1));
    }

    String lastDate(Student s) {
        return contentsOf(s.id, false).stream().map(c -> c.datetime).max(String::compareTo).orElse(s.created);
    }

    String lastFeedbackDate(Student s) {
        return contentsOf(s.id, false).stream().map(c -> c.feedbackDate).filter(d -> !d.isEmpty()).max(String::compareTo).orElse(NO_DATE);
    }

    void deleteStudent(int sid) {
        students.removeIf(s -> s.id == sid);
        members.removeIf(m -> m.sid == sid);
        pushes.removeIf(p -> p.sid == sid);
        phones.removeIf(p -> p.sid == sid);
    }

    void deleteDivision(int did) {
        divisions.removeIf(d -> d.id == did);
        members.removeIf(m -> m.did == did);
        mappings.removeIf(m -> m.did == did);
        schedules.removeIf(s -> s.did == did);
    }

    /** Push tokens of the students that a dopush addresses: ty 0 one student, 1 a division, 2 an institute, 3 '_'-joined students. */
    List<String> tokensFor(int ty, String akey) {
        Set<Integer> sids = new LinkedHashSet<>();
        for (String a : akey.split("_")) {
            int id = Backend.num(a, -1);
            if (ty == 1) studentsOf(id).forEach(s -> sids.add(s.id));
            else if (ty == 2) students.stream().filter(s -> s.iid == id).forEach(s -> sids.add(s.id));
            else sids.add(id);
        }
        return pushes.stream().filter(p -> sids.contains(p.sid)).map(p -> p.token).distinct().collect(Collectors.toList());
    }
}
