package com.garrilin.mnk.tools;

import android.content.Context;
import android.util.ArrayMap;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.StringUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garrilin.mnk.constants.EditorType;
import com.garrilin.mnk.constants.PortValueType;
import com.garrilin.mnk.model.parameter.Address;
import com.garrilin.mnk.model.parameter.Charrepo;
import com.garrilin.mnk.model.parameter.Dict;
import com.garrilin.mnk.model.parameter.Editor;
import com.garrilin.mnk.model.parameter.Group;
import com.garrilin.mnk.model.parameter.Info;
import com.garrilin.mnk.model.parameter.Item;
import com.garrilin.mnk.model.parameter.Level;
import com.garrilin.mnk.model.parameter.Option;
import com.garrilin.mnk.model.parameter.ParameterRelation;
import com.garrilin.mnk.model.parameter.ParameterTable;
import com.garrilin.mnk.model.parameter.Port;
import com.garrilin.mnk.model.parameter.Solution;
import com.garrilin.mnk.model.parameter.Unit;
import com.garrilin.mnk.model.parameter.VarEditorRelation;
import com.garrilin.mnk.model.parameter.Variable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zaltafen.yt.util.LogModel;

// 参数表加载器
public class ParameterTableLoader {

  private static class AuthorityLevel {
  }

  private enum Operator {
    Delete(3);

    private final int value;

    Operator(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }

  private enum ModifiedType {
    ReadTime(1), Stop(2), Immutable(3);

    private final int value;

    ModifiedType(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }

  // 参数权限标识
  private static class ParameterPrivilege {

    /**
     * 按位存储的权限标志，权限编号n对应第(n-1)位
     */
    private int privilege;

    static ParameterPrivilege parse(String str) {
      ParameterPrivilege p = new ParameterPrivilege();
      p.privilege = 0x00;
      if (StringUtils.isEmpty(str)) {
        return p;
      }
      try {
        String[] ss = str.split(",");
        for (String s : ss) {
          p.privilege |= (0x01) << (NormalUtils.parseInt(s) - 1);
        }
      } catch (Exception e) {
        p.privilege = 0x0F;
      }
      return p;
    }

    boolean hasPrivilege(int index) {
      return ((privilege >> (index - 1)) & 0x01) == 0x01;
    }

    int readAuthorityLevel() {
      if (hasPrivilege(7)) {
        return 4;
      }
      if (hasPrivilege(5)) {
        return 3;
      }
      if (hasPrivilege(3)) {
        return 2;
      }
      if (hasPrivilege(1)) {
        return 1;
      }
      return 0;
    }

    int writeAuthorityLevel() {
      if (hasPrivilege(8)) {
        return 4;
      }
      if (hasPrivilege(6)) {
        return 3;
      }
      if (hasPrivilege(4)) {
        return 2;
      }
      if (hasPrivilege(2)) {
        return 1;
      }
      return 0;
    }
  }

  // 加载参数表
  public static ParameterTable load(Context context, String version, int authorityLevel,
      byte[] switchValue) {
    ObjectMapper mapper = new ObjectMapper();
    try {

      ParameterTable parameterTable = null;

      File localFile = new File(PathUtils.parameterTablePath(context, version));
      LogModel.i("YT**ParameterTableLoader",version + "," + "file," + localFile.exists());

      if (localFile.exists()) {
        parameterTable=mapper.readValue(localFile, ParameterTable.class);
        LogModel.i("YT**ParameterTableLoader","ParameterTable01");
      }

      // No table for this software version: no parameters rather than another version's.
      if(parameterTable==null){
        return null;
      }

      processTable(parameterTable, authorityLevel, switchValue);

      filterTable(parameterTable);

      return parameterTable;
    } catch (IOException e) {
      LogUtils.e(e);
      LogModel.printEx("YT**ParameterTableLoader",e);
      return null;
    }


  }

  // 过滤不可读/无意义元素
  private static void filterTable(ParameterTable parameterTable) {
    List<Variable> vars = parameterTable.getParameter().getVariables();
    Map<String, Variable> varmap = new HashMap<>();
    for (int i = vars.size() - 1; i >= 0; --i) {
      Variable var = vars.get(i);
      if (var.isReadable()) {
        varmap.put(var.getID(), var);
      } else {
        vars.remove(i);
      }
    }
    // groupID -> 变量ID列表
    Map<String, List<String>> logicLevels = new ArrayMap<>();
    List<ParameterRelation> relations = parameterTable.getParameter().getRelations();
    for (ParameterRelation relation : relations) {
      logicLevels.put(relation.getGroupID(), relation.getVariables());
    }
    List<Group> groups = parameterTable.getParameter().getGroups();
    for (int i = groups.size() - 1; i >= 0; --i) {
      Group group = groups.get(i);
      if (!group.isReadable()) {
        groups.remove(i);
        continue;
      }
      List<String> vs = logicLevels.get(group.getID());
      if (vs == null) {
        groups.remove(i);
        continue;
      }
      boolean readable = false;
      for (String id : vs) {
        Variable variable = varmap.get(id);
        if (variable == null) {
          continue;
        }
        readable = variable.isReadable();
        if (readable) {
          break;
        }
      }
      if (!readable) {
        groups.remove(i);
      }
    }
  }

  // 处理参数表
  private static void processTable(ParameterTable parameterTable, int authorityLevel,
      byte[] switchValue) {

    // 处理系统开关变量
    if (switchValue == null) {
      switchValue = new byte[40];
    }
    Map<String, Variable> vars = new HashMap<>();
    Map<Long, List<Variable>> addrs = new HashMap<>();
    for (Variable variable1 : parameterTable.getParameter().getVariables()) {
      variable1.setInstruction("");

      vars.put(variable1.getID(), variable1);
      if (!addrs.containsKey(variable1.getAddress())) {
        addrs.put(variable1.getAddress(), new ArrayList<>());
      }
      addrs.get(variable1.getAddress()).add(variable1);
    }

    Map<String, ParameterRelation> pr = new HashMap<>();
    List<ParameterRelation> relations = parameterTable.getParameter().getRelations();
    for (ParameterRelation relation : relations) {
      pr.put(relation.getGroupID(), relation);
    }

    List<Group> groups = parameterTable.getParameter().getGroups();

    for (Group group : groups) {
      if (group.getOperation() == Operator.Delete.getValue()) {
        continue;
      }
      if (group.getFuncSwitch()) {
        int byteIndex = (int) (group.getFuncSwitchValue() / 8);
        int value = (int) (group.getFuncSwitchValue() % 8);
        if (byteIndex < switchValue.length) {
          int bitValue = (switchValue[byteIndex] >> value) & 1;
          if (bitValue != 1) {
            continue;
          }
          ParameterRelation relation = pr.get(group.getID());
          if (relation == null) {
            continue;
          }
          List<Variable> variables1 = new ArrayList<>();
          for (String s : relation.getVariables()) {
            if (!vars.containsKey(s)) {
              continue;
            }
            variables1.add(vars.get(s));
          }
          for (Variable variable : variables1) {
            List<Variable> as = addrs.get(variable.getAddress());
            if (as == null) {
              continue;
            }
            for (Variable variable2 : as) {
              if (variable2.getID().equals(variable.getID())) {
                continue;
              }
              String varID = variable.getID();
              variable.setID(variable2.getID());
              variable2.setID(varID);
              vars.put(variable.getID(), variable);
              vars.put(variable2.getID(), variable2);
              variable2.setIsVisible(false);
            }
          }
        }
      }
    }

    List<Variable> variables = parameterTable.getParameter().getVariables();
    for (Variable variable : variables) {
      if (variable.getPrecision() == 0.0) {
        variable.setPrecision(1.0);
      }
      if (!variable.getIsVisible() || variable.getOperation() == Operator.Delete.getValue()
          || variable.getAddress() == 0) {
        variable.setReadable(false);
        variable.setWriteable(false);
        vars.remove(variable.getID());
        continue;
      }
      ParameterPrivilege privilege = ParameterPrivilege.parse(variable.getPrivilege());
      int readAuthorityLevel = privilege.readAuthorityLevel();
      variable.setReadable(authorityLevel <= readAuthorityLevel);
      //跳过读权限限制
      variable.setReadable(true);
      //不可修改的变量不可写
      if (variable.getModifiedType() == ModifiedType.Immutable.getValue()) {
        variable.setWriteable(false);
      } else {
        int writeAuthorityLevel = privilege.writeAuthorityLevel();
        variable.setWriteable(authorityLevel <= writeAuthorityLevel);
      }
    }

    Map<String, Group> gs = new HashMap<>();
    List<Group> groups1 = parameterTable.getParameter().getGroups();
    for (int i = groups1.size() - 1; i >= 0; --i) {
      Group g = groups1.get(i);
      if (g.getOperation() == Operator.Delete.getValue()) {
        groups1.remove(i);
        continue;
      }
      if (g.getFuncSwitch()) {
        groups1.remove(i);
        continue;
      }
      ParameterRelation relation = pr.get(g.getID());
      if (relation == null) {
        groups1.remove(i);
        continue;
      }
      boolean contains = false;
      for (String v : relation.getVariables()) {
        if (vars.containsKey(v)) {
          contains = true;
          break;
        }
      }
      if (!contains) {
        groups1.remove(i);
      } else {
        g.setIsVisible(true);
        g.setReadable(true);
        gs.put(g.getID(), g);
      }
    }
    List<Group> groupsFiltered = new ArrayList<>();
    List<Variable> variablesFiltered = new ArrayList<>();
    for (ParameterRelation relation : parameterTable.getParameter().getRelations()) {
      Group g = gs.get(relation.getGroupID());
      if (g == null) {
        continue;
      }
      groupsFiltered.add(g);
      for (String v : relation.getVariables()) {
        Variable variable = vars.get(v);
        if (variable == null) {
          continue;
        }
        variablesFiltered.add(variable);
      }
    }
    parameterTable.getParameter().setGroups(groupsFiltered);
    parameterTable.getParameter().setVariables(variablesFiltered);

    List<Editor> editors = parameterTable.getParameter().getEditors();
    for (int i = editors.size() - 1; i >= 0; --i) {
      Editor editor = editors.get(i);
      if (editor.getOperation() == Operator.Delete.getValue()) {
        editors.remove(i);
      }
    }

    List<Address> addresses = parameterTable.getFault().getAddress();
    for (int i = addresses.size() - 1; i >= 0; --i) {
      Address address = addresses.get(i);
      if (address.getOperation() == Operator.Delete.getValue()) {
        addresses.remove(i);
      }
    }

    List<Info> infos = parameterTable.getFault().getInfos();
    for (int i = infos.size() - 1; i >= 0; --i) {
      Info info = infos.get(i);
      if (info.getOperation() == Operator.Delete.getValue()) {
        infos.remove(i);
      }
    }

    List<Solution> solutions = parameterTable.getFault().getSolutions();
    for (int i = solutions.size() - 1; i >= 0; --i) {
      Solution solution = solutions.get(i);
      if (solution.getOperation() == Operator.Delete.getValue()) {
        solutions.remove(i);
      }
    }

    List<Level> levels = parameterTable.getFault().getLevels();
    for (int i = levels.size() - 1; i >= 0; --i) {
      Level level = levels.get(i);
      if (level.getOperation() == Operator.Delete.getValue()) {
        levels.remove(i);
      }
    }

    List<Unit> units = parameterTable.getResource().getUnit();
    for (int i = units.size() - 1; i >= 0; --i) {
      Unit unit = units.get(i);
      if (unit.getOperation() == Operator.Delete.getValue()) {
        units.remove(i);
      }
    }

    List<Charrepo> charrepos = parameterTable.getResource().getCharrepo();
    for (int i = charrepos.size() - 1; i >= 0; --i) {
      Charrepo charrepo = charrepos.get(i);
      if (charrepo.getOperation() == Operator.Delete.getValue()) {
        charrepos.remove(i);
      }
    }

    List<Dict> dicts = parameterTable.getResource().getDict();
    for (int i = dicts.size() - 1; i >= 0; --i) {
      Dict dict = dicts.get(i);
      if (dict.getOperation() == Operator.Delete.getValue()) {
        dicts.remove(i);
        continue;
      }
      List<Charrepo> items = dict.getItems();
      for (int j = items.size() - 1; j >= 0; --j) {
        Charrepo item = items.get(j);
        if (item.getOperation() == Operator.Delete.getValue()) {
          items.remove(j);
        }
      }
    }

    for (Port port : parameterTable.getResource().getPort()) {
      Collections.sort(port.getItems(), new Comparator<Item>() {
        @Override
        public int compare(Item o1, Item o2) {
          return (int) (o1.getOpen() - o2.getOpen());
        }
      });
    }

    for (Dict dict : parameterTable.getResource().getDict()) {
      Collections.sort(dict.getItems(), new Comparator<Charrepo>() {
        @Override
        public int compare(Charrepo o1, Charrepo o2) {
          return (int) (o1.getValue() - o2.getValue());
        }
      });
    }

    Map<String, Unit> rawUnitResources = new HashMap<>();
    for (Unit unit : parameterTable.getResource().getUnit()) {
      rawUnitResources.put(unit.getID(), unit);
    }
    for (Variable var : parameterTable.getParameter().getVariables()) {
      if (var.getUnit() != null && var.getUnit().length() >= 16) {
        Unit unit = rawUnitResources.get(var.getUnit());
        if (unit == null) {
          continue;
        }
        var.setUnit(unit.getValue());
      }
    }

    // 处理楼层显示
    long min = 0;
    long max = 0;
    List<Charrepo> characters = parameterTable.getResource().getCharrepo();
    if (ObjectUtils.isNotEmpty(characters)) {
      Collections.sort(characters, new Comparator<Charrepo>() {
        @Override
        public int compare(Charrepo o1, Charrepo o2) {
          return (int) (o1.getValue() - o2.getValue());
        }
      });
      min = characters.get(0).getValue();
      max = characters.get(characters.size() - 1).getValue();
    }
    List<Variable> variables2 = parameterTable.getParameter().getVariables();
    for (Variable variable : variables2) {
      EditorType editorType = EditorType.parse(variable.getEditType());
      if (editorType != EditorType.general) {
        variable.setIsMaxBinded(false);
        variable.setIsMinBinded(false);
      }
      if (editorType == EditorType.floor) {
        variable.setMinimumValue(String.valueOf(min * 100 + min));
        variable.setMaximumValue(String.valueOf(max * 100 + max));
      } else if (editorType == EditorType.highFloor) {
        variable.setMinimumValue(String.valueOf(variable.getHighShowFloorMin() * 100 + min));
        variable.setMaximumValue(String.valueOf(variable.getHighShowFloorMax() * 100 + max));
      }
      if (editorType == EditorType.hourMinute) {
        if (StringUtils.isEmpty(variable.getMaximumValue())) {
          variable.setMaximumValue("2359");
        }
        if (StringUtils.isEmpty(variable.getMinimumValue())) {
          variable.setMinimumValue("0000");
        }
      } else if (editorType == EditorType.monthDay) {
        if (StringUtils.isEmpty(variable.getMaximumValue())) {
          variable.setMaximumValue("1231");
        }
        if (StringUtils.isEmpty(variable.getMinimumValue())) {
          variable.setMinimumValue("0000");
        }
      }
    }

    // 默认值原始化
    Map<String, Editor> refEditorResources = new HashMap<>();
    for (Editor editor : parameterTable.getParameter().getEditors()) {
      refEditorResources.put(editor.getID(), editor);
    }
    Map<String, Charrepo> refFloorResources = new HashMap<>();
    for (Charrepo charrepo : parameterTable.getResource().getCharrepo()) {
      refFloorResources.put(charrepo.getID(), charrepo);
    }
    Map<String, Port> refPortResources = new HashMap<>();
    List<Item> refPortItemResources = new ArrayList<>();
    for (Port port : parameterTable.getResource().getPort()) {
      refPortResources.put(port.getID(), port);
      refPortItemResources.addAll(port.getItems());
    }
    Map<String, Item> refPortItemMapResource = new HashMap<>();
    for (Item item : refPortItemResources) {
      refPortItemMapResource.put(item.getID(), item);
    }
    Map<String, Dict> refDictResources = new HashMap<>();
    List<Charrepo> refDictItemResources = new ArrayList<>();
    for (Dict dict : parameterTable.getResource().getDict()) {
      refDictResources.put(dict.getID(), dict);
      refDictItemResources.addAll(dict.getItems());
    }
    Map<String, Charrepo> refDictItemMapResources = new HashMap<>();
    for (Charrepo charrepo : refDictItemResources) {
      refDictItemMapResources.put(charrepo.getID(), charrepo);
    }
    for (Variable variable : parameterTable.getParameter().getVariables()) {
      EditorType editorType = EditorType.parse(variable.getEditType());
      if (editorType == EditorType.general || editorType == EditorType.leveling) {
        if (variable.getPrecision() == 0) {
          continue;
        }
        String defaultValue = variable.getDefaultValue() != null ? variable.getDefaultValue() : "";
        double rawValue = NormalUtils.parseDouble(defaultValue);
        variable.setRawDefaultValue((int) Math.round(rawValue / variable.getPrecision()));
      } else if (editorType == EditorType.monthDay) {
        int monthDay = 0;
        if (!StringUtils.isEmpty(variable.getDefaultValue())) {
          String[] tags = variable.getDefaultValue().split("-");
          if (tags.length == 2) {
            int month = NormalUtils.parseInt(tags[0]);
            int day = NormalUtils.parseInt(tags[1]);
            monthDay = month * 100 + day;
          }
        }
        variable.setRawDefaultValue(monthDay);
      } else if (editorType == EditorType.hourMinute) {
        int hourMinuteValue = 0;
        if (!StringUtils.isEmpty(variable.getDefaultValue())) {
          String[] tags = variable.getDefaultValue().split(":");
          if (tags.length == 2) {
            int hour = NormalUtils.parseInt(tags[0]);
            int minute = NormalUtils.parseInt(tags[1]);
            hourMinuteValue = hour * 100 + minute;
          }
        }
        variable.setRawDefaultValue(hourMinuteValue);
      } else if (editorType == EditorType.port) {
        if (StringUtils.isEmpty(variable.getResourceID())
            || StringUtils.isEmpty(variable.getResourceDefaultID())) {
          if (StringUtils.isEmpty(variable.getEditorDefaultID())) {
            continue;
          }
          Editor editor = refEditorResources.get(variable.getEditorDefaultID());
          if (editor == null) {
            continue;
          }
          if (PortValueType.parse(editor.getDefaultValue()) == PortValueType.close) {
            variable.setRawDefaultValue((int) editor.getValue2());
          } else {
            variable.setRawDefaultValue((int) editor.getValue());
          }
          continue;
        }
        Item item = refPortItemMapResource.get(variable.getResourceDefaultID());
        if (item == null) {
          continue;
        }
        if (PortValueType.parse(variable.getResourceDefaultValue()) == PortValueType.close) {
          variable.setRawDefaultValue((int) item.getClose());
        } else {
          variable.setRawDefaultValue((int) item.getOpen());
        }
      } else if (editorType == EditorType.dropDown) {
        if (StringUtils.isEmpty(variable.getResourceID())
            || StringUtils.isEmpty(variable.getResourceDefaultID())) {
          if (StringUtils.isEmpty(variable.getEditorDefaultID())) {
            continue;
          }
          Editor editor = refEditorResources.get(variable.getEditorDefaultID());
          if (editor == null) {
            continue;
          }
          variable.setRawDefaultValue((int) editor.getValue());
          continue;
        }
        Charrepo charrepo2 = refDictItemMapResources.get(variable.getResourceDefaultID());
        if (charrepo2 == null) {
          continue;
        }
        variable.setRawDefaultValue((int) charrepo2.getValue());
      } else if (editorType == EditorType.floor) {
        Charrepo mDefaultFloor = refFloorResources.get(variable.getMiddleShow());
        Charrepo lDefaultFloor = refFloorResources.get(variable.getLowShow());
        long mDefaultBase = mDefaultFloor != null ? mDefaultFloor.getValue() : 0;
        long lDefaultBase = lDefaultFloor != null ? lDefaultFloor.getValue() : 0;
        variable.setRawDefaultValue((int) (mDefaultBase * 100 + lDefaultBase));
      } else if (editorType == EditorType.highFloor) {
        Charrepo highFloorCharrepo = refFloorResources.get(variable.getHighShow());
        long marticBase = variable.getHighShowFloorDefault();
        long lceilingBase = highFloorCharrepo != null ? highFloorCharrepo.getValue() : 0;
        variable.setRawDefaultValue((int) (marticBase * 100 + lceilingBase));
      } else if (editorType == EditorType.multiBit) {
        VarEditorRelation caches = null;
        for (VarEditorRelation itemCaches : parameterTable.getParameter().getVarEditorRelations()) {
          if (itemCaches.getVarID().equals(variable.getID())) {
            caches = itemCaches;
            break;
          }
        }
        if (caches == null) {
          continue;
        }
        List<Editor> candidate = new ArrayList<>();
        for (String id : caches.getEditors()) {
          if (refEditorResources.containsKey(id)) {
            candidate.add(refEditorResources.get(id));
          }
        }
        Collections.sort(candidate, new Comparator<Editor>() {
          @Override
          public int compare(Editor o1, Editor o2) {
            return (int) (o1.getValue() - o2.getValue());
          }
        });
        List<Option> options2 = new ArrayList<>();
        for (Editor e : candidate) {
          options2.add(new Option((int) e.getValue(), 0, e.getDesc()));
        }
        variable.setOptions(options2);
        int rawDefaultValue = 0;
        for (int i = candidate.size() - 1; i >= 0; --i) {
          rawDefaultValue = (rawDefaultValue << 1) | ((int) candidate.get(i).getDefaultValue() & 0x01);
        }
        variable.setRawDefaultValue(rawDefaultValue);
      }
    }

    for (Variable variable : parameterTable.getParameter().getVariables()) {
      EditorType editorType = EditorType.parse(variable.getEditType());
      if (editorType == EditorType.port) {
        if (StringUtils.isEmpty(variable.getResourceID())) {
          VarEditorRelation caches = null;
          for (VarEditorRelation itemCaches : parameterTable.getParameter().getVarEditorRelations()) {
            if (itemCaches.getVarID().equals(variable.getID())) {
              caches = itemCaches;
              break;
            }
          }
          if (caches == null) {
            variable.setOptions(new ArrayList<>());
            continue;
          }
          List<Option> options = new ArrayList<>();
          for (String id : caches.getEditors()) {
            Editor editor = refEditorResources.get(id);
            if (editor == null) {
              continue;
            }
            if (!StringUtils.isEmpty(editor.getRefID())) {
              Item item = refPortItemMapResource.get(editor.getRefID());
              options.add(
                  new Option(item != null ? (int) item.getOpen() : 0, item != null ? (int) item.getClose() : 0,
                      item != null ? item.getDesc() : ""));
            } else {
              options.add(new Option((int) editor.getValue(), (int) editor.getValue2(), editor.getDesc()));
            }
          }
          variable.setOptions(options);
          continue;
        }
        Port resource = refPortResources.get(variable.getResourceID());
        if (resource == null) {
          variable.setOptions(new ArrayList<>());
          continue;
        }
        List<Option> options2 = new ArrayList<>();
        for (Item e : resource.getItems()) {
          options2.add(new Option((int) e.getOpen(), (int) e.getClose(), e.getDesc()));
        }
        variable.setOptions(options2);
      } else if (editorType == EditorType.dropDown) {
        if (StringUtils.isEmpty(variable.getResourceID())) {
          VarEditorRelation caches = null;
          for (VarEditorRelation itemCaches : parameterTable.getParameter().getVarEditorRelations()) {
            if (itemCaches.getVarID().equals(variable.getID())) {
              caches = itemCaches;
              break;
            }
          }
          if (caches == null) {
            variable.setOptions(new ArrayList<>());
            continue;
          }
          List<Option> options = new ArrayList<>();
          for (String id : caches.getEditors()) {
            Editor editor = refEditorResources.get(id);
            if (editor == null) {
              continue;
            }
            if (!StringUtils.isEmpty(editor.getRefID())) {
              Charrepo charrepo = refDictItemMapResources.get(editor.getRefID());
              options.add(new Option(charrepo != null ? (int) charrepo.getValue() : 0, 0,
                  charrepo != null ? charrepo.getMeaning() : ""));
            } else {
              options.add(new Option((int) editor.getValue(), 0, editor.getDesc()));
            }
          }
          variable.setOptions(options);
          continue;
        }
        Dict dict = refDictResources.get(variable.getResourceID());
        if (dict == null) {
          variable.setOptions(new ArrayList<>());
          continue;
        }
        List<Option> options3 = new ArrayList<>();
        for (Charrepo e : dict.getItems()) {
          options3.add(new Option((int) e.getValue(), 0, e.getMeaning()));
        }
        variable.setOptions(options3);
      } else if (editorType == EditorType.multiBit) {
        if (variable.getOptions() == null) {
          variable.setOptions(new ArrayList<>());
        }
      }
    }
  }
}
