/*
 * Runs native read queries against two database views, an order plan view and a store-in view, and
 * returns either a page of rows as maps or the summed quantity for the same filter. Each view has
 * four filter shapes: both date bounds, start only, end only, or none. A caller picks the method
 * that matches the dates it has, and every shape also filters by a substring of the document
 * number. The explicit bean name keeps this interface apart from the same-named one in the slave
 * package.
 */
package com.syvono.xintianlong.repository.dao.primary;

import com.syvono.base.JpaMap;

import java.util.Date;
import java.util.Map;

import javax.transaction.Transactional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

/**
 * Named explicitly because the slave package declares an interface with the same simple name, and
 * default naming would give both beans the same name.
 */
@Repository(value = "primaryHJDao")
@Transactional
public interface HSViewDao extends CrudRepository<JpaMap, Long> {

    /**
     * Both date bounds are inclusive, and the number is wrapped in % on each side with +, so
     * orderNo A12 becomes %A12% and matches XA123.
     */
    @Query(nativeQuery = true, value = "select * from vwpbCommonDataOrderPlan " +
            "where dPlanDate >= ?1 " +
            "and dPlanDate <= ?2 " +
            "and sOrderNo like LTRIM('%' + ?3 + '%') " +
            "order by dPlanDate desc")
    Page<Map> queryOrderPlan(Date startDate, Date endDate, String orderNo, Pageable pageable);

    @Query(nativeQuery = true, value = "select * from vwpbCommonDataOrderPlan " +
            "where dPlanDate >= ?1 " +
            "and sOrderNo like LTRIM('%' + ?2 + '%') " +
            "order by dPlanDate desc")
    Page<Map> queryOrderPlan_start(Date startDate, String orderNo, Pageable pageable);

    @Query(nativeQuery = true, value = "select * from vwpbCommonDataOrderPlan " +
            "where dPlanDate <= ?1 " +
            "and sOrderNo like LTRIM('%' + ?2 + '%') " +
            "order by dPlanDate desc")
    Page<Map> queryOrderPlan_end(Date endDate, String orderNo, Pageable pageable);

    /**
     * Only the number filter applies here, so a broad match can page through the whole view.
     */
    @Query(nativeQuery = true, value = "select * from vwpbCommonDataOrderPlan " +
            "where sOrderNo like LTRIM('%' + ?1 + '%') " +
            "order by dPlanDate desc")
    Page<Map> queryOrderPlan(String orderNo, Pageable pageable);

    /**
     * coalesce turns the null SUM of zero matching rows into 0, which the primitive double return
     * type needs; without it an empty match could not be converted.
     */
    @Query(nativeQuery = true, value = "select coalesce(sum(trnQty), 0) from vwpbCommonDataOrderPlan " +
            "where dPlanDate >= ?1 " +
            "and dPlanDate <= ?2 " +
            "and sOrderNo like LTRIM('%' + ?3 + '%')")
    double queryOrderPlan_sum(Date startDate, Date endDate, String orderNo);

    @Query(nativeQuery = true, value = "select coalesce(sum(trnQty), 0) from vwpbCommonDataOrderPlan " +
            "where dPlanDate >= ?1 " +
            "and sOrderNo like LTRIM('%' + ?2 + '%')")
    double queryOrderPlan_start_sum(Date startDate, String orderNo);

    @Query(nativeQuery = true, value = "select coalesce(sum(trnQty), 0) from vwpbCommonDataOrderPlan " +
            "where dPlanDate <= ?1 " +
            "and sOrderNo like LTRIM('%' + ?2 + '%')")
    double queryOrderPlan_end_sum(Date endDate, String orderNo);

    @Query(nativeQuery = true, value = "select coalesce(sum(trnQty), 0) from vwpbCommonDataOrderPlan " +
            "where sOrderNo like LTRIM('%' + ?1 + '%')")
    double queryOrderPlan_sum(String orderNo);


    /**
     * Same shape as the order plan queries, except that the bounds and sorting use tStoreInTime
     * and the number filter uses sStoreInNo.
     */
    @Query(nativeQuery = true, value = "select * from vwmmSTInStoreQuery " +
            "where tStoreInTime >= ?1 " +
            "and tStoreInTime <= ?2 " +
            "and sStoreInNo like LTRIM('%' + ?3 + '%') " +
            "order by tStoreInTime desc")
    Page<Map> queryStoreWarehouse(Date startTime, Date endTime, String storeInNo, Pageable pageable);

    @Query(nativeQuery = true, value = "select * from vwmmSTInStoreQuery " +
            "where tStoreInTime >= ?1 " +
            "and sStoreInNo like LTRIM('%' + ?2 + '%') " +
            "order by tStoreInTime desc")
    Page<Map> queryStoreWarehouse_start(Date startTime, String storeInNo, Pageable pageable);

    @Query(nativeQuery = true, value = "select * from vwmmSTInStoreQuery " +
            "where tStoreInTime <= ?1 " +
            "and sStoreInNo like LTRIM('%' + ?2 + '%') " +
            "order by tStoreInTime desc")
    Page<Map> queryStoreWarehouse_end(Date endTime, String storeInNo, Pageable pageable);

    @Query(nativeQuery = true, value = "select * from vwmmSTInStoreQuery " +
            "where sStoreInNo like LTRIM('%' + ?1 + '%') " +
            "order by tStoreInTime desc")
    Page<Map> queryStoreWarehouse(String storeInNo, Pageable pageable);

    /**
     * Same name as the paged query above but without Pageable, and it returns the summed nInQty
     * rather than rows; Java picks the overload by the argument list alone.
     */
    @Query(nativeQuery = true, value = "select coalesce(sum(nInQty), 0) from vwmmSTInStoreQuery " +
            "where tStoreInTime >= ?1 " +
            "and tStoreInTime <= ?2 " +
            "and sStoreInNo like LTRIM('%' + ?3 + '%')")
    double queryStoreWarehouse(Date startTime, Date endTime, String storeInNo);

    @Query(nativeQuery = true, value = "select coalesce(sum(nInQty), 0)  from vwmmSTInStoreQuery " +
                "where tStoreInTime >= ?1 " +
                "and sStoreInNo like LTRIM('%' + ?2 + '%')")
    double queryStoreWarehouse_start(Date startTime, String storeInNo);

    @Query(nativeQuery = true, value = "select coalesce(sum(nInQty), 0)  from vwmmSTInStoreQuery " +
            "where tStoreInTime <= ?1 " +
            "and sStoreInNo like LTRIM('%' + ?2 + '%')")
    double queryStoreWarehouse_end(Date endTime, String storeInNo);

    /**
     * With no date filter, this sums nInQty over every row whose sStoreInNo contains the given
     * text.
     */
    @Query(nativeQuery = true, value = "select coalesce(sum(nInQty), 0)  from vwmmSTInStoreQuery " +
            "where sStoreInNo like LTRIM('%' + ?1 + '%')")
    double queryStoreWarehouse(String storeInNo);
}
