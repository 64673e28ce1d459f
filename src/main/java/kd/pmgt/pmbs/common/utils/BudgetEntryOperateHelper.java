/*
 * Builds and maintains the budget tree entry of a budget form: rows from budget items, templates,
 * earlier budgets or an Excel file, parent amounts summed from leaves, totals and column states.
 * The rows of a tree entry are kept in tree order (a row, then the rows below it) and linked by
 * "pid", the id of the parent row (0 for a root row).
 */
package kd.pmgt.pmbs.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.form.IFormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.tree.Tree;
import kd.pmgt.pmbs.common.tree.TreeNode;

public class BudgetEntryOperateHelper {
    /** The chosen budget items (pmbs_budgetitem) as a tree: an item goes under its parent item when that was chosen too. */
    public static Tree buildBudgetItemTree(Object[] budgetItemIds) {
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject item : BusinessDataServiceHelper.load(budgetItemIds, EntityMetadataCache.getDataEntityType("pmbs_budgetitem"))) {
            nodes.add(new TreeNode(item.getPkValue(), item.getLong("parent"), item));
        }
        return new Tree(nodes);
    }

    /** Adds the budget item node and the nodes below it as new rows at the end of the entry, the node as a root row. */
    public static void fillRootNode(IFormView view, String entryKey, String itemKey, String nameKey, String numberKey,
                                    String descKey, TreeNode rootNode) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
        addRows(rows, rows.size(), 0L, Collections.singletonList(rootNode), itemFiller(itemKey, nameKey, numberKey, descKey));
        refresh(view, rows);
    }

    /** The index of the row whose key is rowId, or -1. */
    public static int findRowIndexById(Object rowId, DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (String.valueOf(rows.get(i).getPkValue()).equals(String.valueOf(rowId))) {
                return i;
            }
        }
        return -1;
    }

    /** Inserts the budget item tree under the row at index row, after the rows already below it. */
    public static void insertBudgetItemTree(IFormView view, String entryKey, String itemKey, String nameKey, String numberKey,
                                            String descKey, Tree tree, int row) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
        long parentId = rows.get(row).getLong("id");
        Set<Long> below = new HashSet<>(Collections.singleton(parentId));
        int index = row + 1;
        while (index < rows.size() && below.contains(rows.get(index).getLong("pid"))) {
            below.add(rows.get(index++).getLong("id"));
        }
        addRows(rows, index, parentId, tree.getAllRootNode(), itemFiller(itemKey, nameKey, numberKey, descKey));
        refresh(view, rows);
    }

    /** Replaces the rows with those of the template (pmbs_budgettpl): its budget items, names, numbers and descriptions, in its tree. */
    public static void fillTreeEntryByTemplate(DynamicObject template, String entryKey, IFormView view, String nameKey,
                                               String numberKey, String descKey, String itemKey) {
        fillByRows(template.getDynamicObjectCollection("treeentryentity"), view, entryKey, (row, src) -> {
            row.set(itemKey, src.get("budgetitem"));
            row.set(nameKey, src.get("itemname"));
            row.set(numberKey, src.get("itemnumber"));
            row.set(descKey, src.get("itemdesc"));
        });
    }

    /**
     * Replaces the rows with copies of an earlier budget's tree rows, in their tree: budget item,
     * name, number, description and project budget item, and unless clearAmount the amount, which
     * is also the row's earlier amount (siamount). keepId keeps the rows' keys, else they get new ones.
     */
    public static void fillTreeEntryByEntryEntity(DynamicObjectCollection rows, boolean clearAmount, boolean keepId,
                                                  IFormView view, String entryKey, String nameKey, String numberKey,
                                                  String descKey, String itemKey) {
        fillByRows(rows, view, entryKey, (row, src) -> {
            if (keepId) {
                row.set("id", src.getPkValue());
            }
            for (String key : new String[]{itemKey, nameKey, numberKey, descKey, "projectbudgetitem"}) {
                row.set(key, src.get(key));
            }
            if (!clearAmount) {
                row.set("budgetamount", src.get("budgetamount"));
                row.set("siamount", src.get("budgetamount"));
            }
        });
    }

    /** The texts of the first row of the file's first sheet. */
    public static List<String> getHeadByExcel(String url) {
        List<List<Object>> rows = readExcel(url);
        List<String> head = new ArrayList<>();
        if (!rows.isEmpty()) {
            for (int i = 0; i < rows.get(0).size(); i++) {
                head.add(text(rows.get(0), i));
            }
        }
        return head;
    }

    /** Whether the titles are the header's texts, in its order. */
    public static boolean checkTitle(List<String> title, String[] header) {
        return Arrays.asList(header).equals(title);
    }

    /**
     * The rows below the header as a tree: a row goes under the row whose name its "parent name"
     * column gives, and is a root when that is empty or names no row. A node's data is the row's
     * cells: number, name, parent name, amount, standard budget item number, remark. Null when the
     * file has no row below the header. The form and the bill type are not needed to read it.
     */
    public static Tree buildTreeFromExcel(String url, IFormView view, String type) {
        List<List<Object>> rows = readExcel(url);
        List<TreeNode> nodes = new ArrayList<>();
        for (List<Object> cells : rows.subList(Math.min(1, rows.size()), rows.size())) {
            nodes.add(new TreeNode(text(cells, 1), text(cells, 2), cells));
        }
        return nodes.isEmpty() ? null : new Tree(nodes);
    }

    /**
     * Replaces the rows with the tree of buildTreeFromExcel, in the budget bill's columns (type
     * "budget"): the name, budgetitemnum, budgetamount, budgetitem (the budget item of that
     * number) and descriptionentry.
     */
    @SuppressWarnings("unchecked")
    public static void fillEntryData(IFormView view, String entryKey, String nameKey, Tree tree, String type) {
        view.getModel().deleteEntryData(entryKey);
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
        addRows(rows, 0, 0L, tree.getAllRootNode(), (row, data) -> {
            List<Object> cells = (List<Object>) data;
            row.set(nameKey, text(cells, 1));
            row.set("budgetitemnum", text(cells, 0));
            row.set("budgetamount", text(cells, 3));
            row.set("budgetitem", BusinessDataServiceHelper.loadSingle("pmbs_budgetitem", new QFilter[]{new QFilter("number", "=", text(cells, 4))}));
            row.set("descriptionentry", text(cells, 5));
        });
        refresh(view, rows);
    }

    /** Sets the amount of every row that has rows below it to the sum of its leaf rows' amounts. */
    public static void sumParentAmtUpdateByLeaf(IFormView view, String entryKey, String amountKey) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
        // From the last row up: the rows below a row come after it, so they are summed first.
        for (int i = rows.size() - 1; i >= 0; i--) {
            long id = rows.get(i).getLong("id");
            List<DynamicObject> children = rows.stream().filter(r -> r.getLong("pid") == id).collect(Collectors.toList());
            if (!children.isEmpty()) {
                view.getModel().setValue(amountKey, children.stream().map(r -> r.getBigDecimal(amountKey)).reduce(BigDecimal.ZERO, BigDecimal::add), i);
            }
        }
    }

    /** The sum of the root rows' amounts. */
    public static BigDecimal calculateTotalAmt(IFormView view, String entryKey, String amountKey) {
        return view.getModel().getEntryEntity(entryKey).stream().filter(r -> r.getLong("pid") == 0)
                .map(r -> r.getBigDecimal(amountKey)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    public static void setTotalAmount(BigDecimal amount, IFormView view, String totalKey) {
        view.getModel().setValue(totalKey, amount);
    }

    /** The amount can be entered on leaf rows only; a parent row's amount is the sum of its leaves. */
    public static void setAmountColumnEnable(String entryKey, String amountKey, IFormView view) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
        Set<Long> parents = rows.stream().map(r -> r.getLong("pid")).collect(Collectors.toSet());
        for (int i = 0; i < rows.size(); i++) {
            view.setEnable(!parents.contains(rows.get(i).getLong("id")), i, amountKey);
        }
    }

    /** The total can be entered only while the tree has no rows. */
    public static void setTotalAmountEnable(IFormView view, String entryKey, String totalKey) {
        view.setEnable(view.getModel().getEntryEntity(entryKey).isEmpty(), totalKey);
    }

    private static BiConsumer<DynamicObject, Object> itemFiller(String itemKey, String nameKey, String numberKey, String descKey) {
        return (row, data) -> {
            DynamicObject item = (DynamicObject) data;
            row.set(itemKey, item);
            row.set(nameKey, item.get("name"));
            row.set(numberKey, item.get("number"));
            row.set(descKey, item.get("description"));
        };
    }

    /** Replaces the rows with copies of the source tree rows (linked by id and pid). */
    private static void fillByRows(DynamicObjectCollection source, IFormView view, String entryKey,
                                   BiConsumer<DynamicObject, DynamicObject> filler) {
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject src : source) {
            nodes.add(new TreeNode(src.getLong("id"), src.getLong("pid"), src));
        }
        view.getModel().deleteEntryData(entryKey);
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
        addRows(rows, 0, 0L, new Tree(nodes).getAllRootNode(), (row, data) -> filler.accept(row, (DynamicObject) data));
        refresh(view, rows);
    }

    /** Inserts a row per node at index, each followed by the rows of its children; returns the index after them. */
    public static int addRows(DynamicObjectCollection rows, int index, long pid, List<TreeNode> nodes,
                               BiConsumer<DynamicObject, Object> filler) {
        for (TreeNode node : nodes) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            row.set("id", ORM.create().genLongId(rows.getDynamicObjectType()));
            row.set("pid", pid);
            filler.accept(row, node.getData());
            rows.add(index++, row);
            index = addRows(rows, index, row.getLong("id"), node.getChildren(), filler);
        }
        return index;
    }

    /** Renumbers the rows and refreshes the entry on the form. */
    private static void refresh(IFormView view, DynamicObjectCollection rows) {
        view.getModel().updateEntryCache(rows);
        view.updateView(rows.getDynamicObjectType().getName());
    }

    /** The rows of the file's first sheet, a cell as a number, a text or null when missing. */
    private static List<List<Object>> readExcel(String url) {
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = FileService.getInputStream(url); Workbook book = new XSSFWorkbook(in)) {
            List<List<Object>> rows = new ArrayList<>();
            for (Row row : book.getSheetAt(0)) {
                List<Object> cells = new ArrayList<>();
                for (int i = 0; i < row.getLastCellNum(); i++) {
                    Cell cell = row.getCell(i);
                    cells.add(cell == null ? null : cell.getCellType() == CellType.NUMERIC
                            ? BigDecimal.valueOf(cell.getNumericCellValue()) : formatter.formatCellValue(cell).trim());
                }
                rows.add(cells);
            }
            return rows;
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static String text(List<Object> cells, int index) {
        Object value = index < cells.size() ? cells.get(index) : null;
        return value == null ? "" : value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value.toString();
    }
}
