// Replacement of the salary base library: loads what proration and adding persons read, and writes task links and progress.
package kd.swc.hsbp.business.proration;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCDbUtil;

/**
 * Versions are rows with "bo" (the object's id; an object that is its own only version has bo = id) and
 * effective dates; lists hold the versions that overlap the window, by effective date ascending, so the last
 * one is the latest.
 */
public class HandleProrationHelper {
    private static final String LINK_TABLE = "T_HSAS_PRORATIONTASKENTRY";

    public static DynamicObject queryOriginalTaskInfoById(Long calTaskId) {
        return new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalOne("id,startdate,enddate", calTaskId);
    }

    /** Every list proration reads for the files, keyed as HandleProrationService and CalPersonAddService expect. */
    public static Map<String, Map<Long, List<DynamicObject>>> getParam(Long calTaskId, List<Long> fileIds, Date start,
        Date end) {
        Map<Long, Long> personOfFile = new HashMap<>(16);
        load("hsas_salaryfile", "person.id", "id", fileIds, null, null, null, null, "id")
            .forEach((fileId, files) -> personOfFile.put(fileId, files.get(0).getLong("person.id")));
        Set<Long> persons = new HashSet<>(personOfFile.values());
        Map<String, Map<Long, List<DynamicObject>>> param = new HashMap<>(32);
        param.put("salaryFileListMap", load("hsas_salaryfile", "id,bo,person.id,org.id,adminorg.id,paystatus", "bo", fileIds,
            "bsed", "bsled", start, end, "person.id"));
        param.put("personListMap", load("hsbs_person", "id,bo,credentialstype.id,credentialsnumber", "bo", persons,
            "bsed", "bsled", start, end, "bo"));
        param.put("personInfoListMap", load("hsbs_personalinfo", "id,bo,workplace", "person.id", persons,
            "bsed", "bsled", start, end, "person.id"));
        Map<Long, List<DynamicObject>> rels = load("hsbs_empposorgrel",
            "id,bo,adminorg.id,enterprise.id,position.id,laborreltype.id", "person.id", persons,
            "posstartdate", "posenddate", start, end, "person.id");
        param.put("empPosOrgRelListMap", byFile(personOfFile, rels));
        Set<Long> relIds = new HashSet<>();
        Set<Long> orgIds = new HashSet<>();
        rels.values().forEach(list -> list.forEach(rel -> {
            relIds.add(rel.getLong("bo"));
            orgIds.add(rel.getLong("adminorg.id"));
        }));
        param.put("empPosOrgRelEntryListMap", load("hsbs_empposorgrelentry",
            "id,bo,job.id,laborrelstatus.id,joblevel.id,jobgrade.id,entrydate,regulardate,quitdate", "empposorgrel", relIds,
            "bsed", "bsled", start, end, "empposorgrel"));
        param.put("companyListMap", load("hsbs_adminorg", "id,company.id", "id", orgIds, null, null, null, null, "id"));
        param.put("personTaxFileListMap", byFile(personOfFile, load("hsbs_persontaxfile", "id,bo,taxunit.id", "person.id",
            persons, "bsed", "bsled", start, end, "person.id")));
        param.put("paysettingListMap", load("hsas_paysetting", "id,bo", "salaryfile.id", fileIds, "bsed", "bsled",
            start, end, "salaryfile.id"));
        param.put("salarystruListMap", load("hsas_salarystruhis", "id,bo", "salaryfile.id", fileIds, "startdate", "enddate",
            start, end, "salaryfile.id"));
        param.put("regularitemListMap", load("hsas_regularitemhis", "id,bo", "salaryfile.id", fileIds, "startdate", "enddate",
            start, end, "salaryfile.id"));
        Map<Long, List<DynamicObject>> taskMap = new HashMap<>(16);
        Set<Long> schemeIds = new HashSet<>();
        load("hsas_prorationtask", "id,prorationschv.id,prorationschv.prorationtype,createtime", "salaryfile.id", fileIds,
            "prorationdate", "prorationdate", start, end, "salaryfile.id").forEach((fileId, tasks) -> {
                taskMap.computeIfAbsent(personOfFile.get(fileId), key -> new ArrayList<>()).addAll(tasks);
                tasks.forEach(task -> schemeIds.add(task.getLong("prorationschv.id")));
            });
        taskMap.values().forEach(tasks -> tasks.sort(Comparator.comparing(task -> task.getDate("prorationdate"))));
        param.put("prorationTaskListMap", taskMap);
        param.put("prorationSchemeListMap", group(ORM.query(type("hsas_prorationschemehis"),
            "prorationtype,entryentity.salaryitem", new QFilter("id", "in", schemeIds).toArray(), null, false), "id"));
        Map<Long, List<DynamicObject>> calTables = getCalTableListMap(calTaskId, new ArrayList<>(persons));
        param.put("calTableListMap", calTables);
        Map<Long, Long> personOfTable = new HashMap<>(16);
        calTables.forEach((personId, tables) -> tables.forEach(table -> personOfTable.put(table.getLong("id"), personId)));
        QFilter[] byTable = new QFilter("caltableid", "in", personOfTable.keySet()).toArray();
        param.put("itemProrateDetailListMap", byPerson(personOfTable,
            ORM.query(type("hsas_itemproratedetail"), "caltableid", byTable, null, false)));
        param.put("calRelListMap", byPerson(personOfTable,
            ORM.query(type("hsas_calprorationrel"), "prorationtask,handlestate,ishandle,caltableid", byTable, null, false)));
        return param;
    }

    /** Person id -> that person's hsas_caltable rows of the task (entries included), the merged record first. */
    public static Map<Long, List<DynamicObject>> getCalTableListMap(long calTaskId, List<Long> personIds) {
        QFilter[] filters = {new QFilter("caltask.id", "=", calTaskId), new QFilter("person.id", "in", personIds)};
        return group(ORM.query(type("hsas_caltable"), "*", filters, "index,id", false), "person.id");
    }

    /** Keeps, in place, only the files with a proration task dated in the window. */
    public static void filterSalaryFileWithoutProration(Set<Long> fileIds, Date startDate, Date endDate) {
        Set<Long> withTask = load("hsas_prorationtask", "id", "salaryfile.id", fileIds, "prorationdate", "prorationdate",
            startDate, endDate, "salaryfile.id").keySet();
        fileIds.retainAll(withTask);
    }

    /** Stores the new counts and percent in the progress map under handle_process_<task>. */
    public static void updateHandleProcess(Map<String, Object> handleProcess, int success, int fail, int todo, int total,
        int process, ISWCAppCache appCache, long calTaskId) {
        handleProcess.put("success", success);
        handleProcess.put("fail", fail);
        handleProcess.put("todo", todo);
        handleProcess.put("total", total);
        handleProcess.put("process", process);
        appCache.put("handle_process_" + calTaskId, handleProcess);
    }

    public static String turnDateToStr(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public static Date turnStrToDateTime(String dateTime) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date time: " + dateTime, e);
        }
    }

    public static Date replaceDateTime(Date date, String time) {
        return turnStrToDateTime(turnDateToStr(date) + " " + time);
    }

    /** The stored links of these proration tasks to the payroll task, as {"fid": proration task id}. */
    public static Set<Map<String, Long>> queryProrationCalTask(List<Long> prorationTaskIds, long calTaskId) {
        Set<Map<String, Long>> links = new HashSet<>();
        QFilter[] filters = {new QFilter("id", "in", prorationTaskIds),
            new QFilter("hsas_prorationtaskentry.caltask.id", "=", calTaskId)};
        for (DynamicObject row : ORM.query(type("hsas_prorationtask"), "id", filters, null, true)) {
            Map<String, Long> link = new HashMap<>(2);
            link.put("fid", row.getLong("id"));
            links.add(link);
        }
        return links;
    }

    public static void insertProrationCalTask(List<Long> prorationTaskIds, long calTaskId) {
        List<Object[]> params = new ArrayList<>(prorationTaskIds.size());
        for (Long taskId : prorationTaskIds) {
            params.add(new Object[] {taskId, ORM.create().genLongId("hsas_prorationtaskentry"), calTaskId});
        }
        SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE,
            "INSERT INTO " + LINK_TABLE + " (FID, FENTRYID, FCALTASKID) VALUES (?,?,?)", params);
    }

    public static void deleteProrationCalTask(List<Long> prorationTaskIds, long calTaskId) {
        List<Object[]> params = new ArrayList<>(prorationTaskIds.size());
        for (Long taskId : prorationTaskIds) {
            params.add(new Object[] {taskId, calTaskId});
        }
        SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE,
            "DELETE FROM " + LINK_TABLE + " WHERE FID = ? AND FCALTASKID = ?", params);
    }

    /** Drops the links of these calculation tables to business data (hsas_calbizdatarel). */
    public static void deleteCalBizDataRel(List<Long> calTableIds) {
        new SWCDataServiceHelper("hsas_calbizdatarel").deleteByFilter(new QFilter("caltableid", "in", calTableIds).toArray());
    }

    /**
     * Flat rows of an entity whose link path is in the ids and, when from is given, whose [from, to] overlaps
     * the window (an empty to is open), by from ascending, grouped by the key path; each row also holds its
     * dates as "bsed"/"bsled", the names the callers read.
     */
    private static Map<Long, List<DynamicObject>> load(String entity, String select, String link, Collection<Long> ids,
        String from, String to, Date start, Date end, String key) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter(link, "in", ids));
        if (from != null) {
            select += "," + from + "," + to;
            filters.add(new QFilter(from, "<=", end));
            filters.add(new QFilter(to, ">=", start).or(to, "=", null));
        }
        List<DynamicObject> rows = ORM.query(type(entity), select + "," + key, filters.toArray(new QFilter[0]),
            from == null ? "id" : from + ",id", true);
        if (from != null) {
            rows.forEach(row -> {
                row.getValues().put("bsed", row.get(from));
                row.getValues().put("bsled", row.get(to));
            });
        }
        return group(rows, key);
    }

    private static Map<Long, List<DynamicObject>> group(List<DynamicObject> rows, String key) {
        Map<Long, List<DynamicObject>> map = new HashMap<>(16);
        rows.forEach(row -> map.computeIfAbsent(row.getLong(key), id -> new ArrayList<>()).add(row));
        return map;
    }

    /** Person-keyed lists re-keyed by each file of that person. */
    private static Map<Long, List<DynamicObject>> byFile(Map<Long, Long> personOfFile,
        Map<Long, List<DynamicObject>> byPerson) {
        Map<Long, List<DynamicObject>> map = new HashMap<>(16);
        personOfFile.forEach((fileId, personId) -> {
            if (byPerson.containsKey(personId)) {
                map.put(fileId, new ArrayList<>(byPerson.get(personId)));
            }
        });
        return map;
    }

    /** Rows of calculation tables (by their caltableid) grouped by the tables' person. */
    private static Map<Long, List<DynamicObject>> byPerson(Map<Long, Long> personOfTable, List<DynamicObject> rows) {
        Map<Long, List<DynamicObject>> map = new HashMap<>(16);
        rows.forEach(row -> map.computeIfAbsent(personOfTable.get(row.getLong("caltableid")), id -> new ArrayList<>())
            .add(row));
        return map;
    }

    private static MainEntityType type(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }
}
