/*
 * Cascades dated versions of business objects down their parent chain and reports which parts
 * changed. create groups versions by bo; traverse calls follow to cut each version into segments
 * whose copied parts follow the parent's matching parts, then collectChanged merges adjacent parts
 * and keeps those that differ from the originals. follow is memoized in boVsPieces and resolves
 * the parent first, so a parent's already-cascaded pieces drive its children and a change passes
 * down several levels.
 */
package kd.hr.haos.business.util.cascade;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import kd.bos.exception.KDBizException;
import kd.hr.haos.common.model.cascade.CascadeBo;
import kd.hr.haos.common.model.cascade.CascadeResult;
import kd.hr.haos.common.model.cascade.FollowModel;
import kd.hr.haos.common.model.cascade.PartBo;
import kd.hr.haos.common.util.LocalDateRange;

/**
 * 多版本树：各 bo 的版本按上级 bo 的版本逐段级联，
 * 子部分在与父部分重叠的区间内跟随父部分，结果为发生变化的部分（相邻且可合并的区间合并）
 */
public class MultiVersionTree {

    /**
     * LinkedHashMap keeps bos in first-appearance order, which fixes the order of traverse and of
     * the result map.
     */
    private final Map<Long, List<CascadeBo>> boVsVersions = new LinkedHashMap<>();
    private final Map<Long, List<CascadeBo>> boVsPieces = new HashMap<>();
    /**
     * Holds bos whose follow call is still running; a version whose parent is in here is cut as if
     * it had no parent, which stops recursion around a parent loop.
     */
    private final Set<Long> inProcess = new HashSet<>();
    private final CascadeResult result = new CascadeResult();

    private MultiVersionTree() {
    }

    public static MultiVersionTree create(List<? extends CascadeBo> cascadeBoList) {
        MultiVersionTree tree = new MultiVersionTree();
        for (CascadeBo cascadeBo : cascadeBoList) {
            tree.boVsVersions.computeIfAbsent(cascadeBo.getBo(), bo -> new ArrayList<>()).add(cascadeBo);
        }
        return tree;
    }

    public void traverse() {
        for (Long bo : boVsVersions.keySet()) {
            List<PartBo> changed = collectChanged(bo, follow(bo));
            if (!changed.isEmpty()) {
                result.put(bo, changed);
            }
        }
    }

    public CascadeResult getResult() {
        return result;
    }

    /**
     * bo 的各版本按自身部分、上级版本及上级部分的区间切段，每段复制一份聚合根并跟随上级
     */
    private List<CascadeBo> follow(Long bo) {
        List<CascadeBo> pieces = boVsPieces.get(bo);
        if (pieces != null) {
            return pieces;
        }
        inProcess.add(bo);
        pieces = new ArrayList<>();
        for (CascadeBo version : boVsVersions.get(bo)) {
            Long parentBo = version.getParentBo();
            List<CascadeBo> parentPieces = parentBo != null && boVsVersions.containsKey(parentBo)
                    && !inProcess.contains(parentBo) ? follow(parentBo) : new ArrayList<>(0);
            LocalDateRange range = version.getEffectRange();
            // The TreeSet sorts the cut dates and drops duplicates, and each pair of consecutive
            // dates becomes one segment. Example: version Jan 1 to Jul 1, own parts meeting at Apr
            // 1 and parent pieces meeting at Mar 1 give cuts Jan 1, Mar 1, Apr 1, Jul 1 and
            // segments Jan–Mar, Mar–Apr, Apr–Jul.
            TreeSet<LocalDate> cuts = new TreeSet<>();
            cuts.add(range.getStart());
            cuts.add(range.getEnd());
            addCuts(cuts, range, version);
            for (CascadeBo parentPiece : parentPieces) {
                // Only parent pieces that overlap the version add cuts, and addCut clips every cut
                // to the version range, so no segment falls outside it.
                if (parentPiece.getEffectRange().overlaps(range)) {
                    addCut(cuts, range, parentPiece.getEffectRange());
                    addCuts(cuts, range, parentPiece);
                }
            }
            LocalDate start = null;
            for (LocalDate end : cuts) {
                if (start != null) {
                    pieces.add(followSegment(version, LocalDateRange.of(start, end), parentPieces));
                }
                start = end;
            }
        }
        pieces.sort(Comparator.comparing(piece -> piece.getEffectRange().getStart()));
        inProcess.remove(bo);
        boVsPieces.put(bo, pieces);
        return pieces;
    }

    private static void addCuts(TreeSet<LocalDate> cuts, LocalDateRange range, CascadeBo cascadeBo) {
        for (Function<CascadeBo, List<? extends PartBo>> function : cascadeBo.getPartCascadeBoFunctionList()) {
            for (PartBo partBo : function.apply(cascadeBo)) {
                addCut(cuts, range, partBo.getEffectRange());
            }
        }
    }

    private static void addCut(TreeSet<LocalDate> cuts, LocalDateRange range, LocalDateRange cutRange) {
        if (cutRange.overlaps(range)) {
            LocalDateRange intersection = cutRange.intersection(range);
            cuts.add(intersection.getStart());
            cuts.add(intersection.getEnd());
        }
    }

    private static CascadeBo followSegment(CascadeBo version, LocalDateRange segment, List<CascadeBo> parentPieces) {
        CascadeBo piece = cloneBo(version);
        piece.setEffectRange(segment);
        // Takes the first overlapping parent piece in start order; without one, the parts are only
        // trimmed and keep their values.
        CascadeBo parentPiece = parentPieces.stream()
                .filter(parent -> parent.getEffectRange().overlaps(segment)).findFirst().orElse(null);
        List<Function<CascadeBo, List<? extends PartBo>>> functions = piece.getPartCascadeBoFunctionList();
        for (int i = 0; i < functions.size(); i++) {
            List<? extends PartBo> parts = functions.get(i).apply(piece);
            // Removal and trimming act on the list the function returns, so they change the piece
            // only when that list is the piece's own mutable list.
            parts.removeIf(part -> !part.getEffectRange().overlaps(segment));
            for (PartBo part : parts) {
                // Own part boundaries inside the version are cuts, so each remaining part ends up
                // covering the whole segment.
                part.setEffectRange(part.getEffectRange().intersection(segment));
                if (parentPiece == null) {
                    continue;
                }
                // Parts follow parent parts at the same function index; each overlapping parent
                // part triggers one followParent call, in list order.
                for (PartBo parentPart : parentPiece.getPartCascadeBoFunctionList().get(i).apply(parentPiece)) {
                    if (parentPart.getEffectRange().overlaps(part.getEffectRange())) {
                        part.followParent(new FollowModel(parentPart, part, piece.getParamMap()));
                    }
                }
            }
        }
        return piece;
    }

    private static CascadeBo cloneBo(CascadeBo cascadeBo) {
        try {
            return cascadeBo.clone();
        } catch (CloneNotSupportedException e) {
            throw new KDBizException("MultiVersionTree: cascadeBo must override clone method");
        }
    }

    /**
     * 与原部分（同一 vid）相比发生变化的部分；同一 vid 相邻且可合并的区间合并为一段
     */
    private List<PartBo> collectChanged(Long bo, List<CascadeBo> pieces) {
        List<PartBo> changed = new ArrayList<>();
        List<CascadeBo> versions = boVsVersions.get(bo);
        // The part function count is taken from the first version; the list is never empty,
        // because a key is only added together with a version.
        int size = versions.get(0).getPartCascadeBoFunctionList().size();
        for (int i = 0; i < size; i++) {
            Map<Long, PartBo> vidVsOriginal = new HashMap<>();
            for (CascadeBo version : versions) {
                for (PartBo part : version.getPartCascadeBoFunctionList().get(i).apply(version)) {
                    vidVsOriginal.putIfAbsent(part.getVid(), part);
                }
            }
            List<PartBo> parts = new ArrayList<>();
            for (CascadeBo piece : pieces) {
                parts.addAll(piece.getPartCascadeBoFunctionList().get(i).apply(piece));
            }
            parts.sort(Comparator.comparing(part -> part.getEffectRange().getStart()));
            List<PartBo> combined = new ArrayList<>();
            for (PartBo part : parts) {
                PartBo last = combined.isEmpty() ? null : combined.get(combined.size() - 1);
                // A part merges into the previous one only when both have the same non-null vid,
                // the ranges touch end to start, and canCombine agrees; for example vid 7 Jan–Mar
                // and vid 7 Mar–Jul become vid 7 Jan–Jul, set on the existing part object.
                if (last != null && last.getVid() != null && last.getVid().equals(part.getVid())
                        && last.getEffectRange().getEnd().equals(part.getEffectRange().getStart()) && last.canCombine(part)) {
                    last.setEffectRange(LocalDateRange.of(last.getEffectRange().getStart(), part.getEffectRange().getEnd()));
                } else {
                    combined.add(part);
                }
            }
            for (PartBo part : combined) {
                PartBo original = vidVsOriginal.get(part.getVid());
                // A part with no original under its vid always counts as changed; otherwise
                // isChanged decides.
                if (original == null || part.isChanged(original)) {
                    changed.add(part);
                }
            }
        }
        return changed;
    }
}
