/*
 * Defines the baton item that jails a right-clicked player on the server. interactLivingEntity
 * runs its checks in order: server side, holder permission, player target, not self, target lacks
 * the jail permission, and a jail location is set. Client-side calls and non-player targets return
 * PASS silently; every other failed check sends a red chat message and returns FAIL. Passing all
 * checks hands the victim, the admin's profile name, a fixed reason and the configured default
 * duration to JailManager. The tooltip and permanent glint only change how the item looks.
 */
package com.velvinex.aap.item;

import com.velvinex.aap.util.AdminConfig;
import com.velvinex.aap.util.AdminPermissions;
import com.velvinex.aap.util.JailManager;
import com.velvinex.aap.util.TimeFormat;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * The Jail Baton: right-click a player to instantly jail them using the
 * default duration and the baton's fixed reason. Requires the jail
 * permission; players who hold it themselves cannot be jailed this way.
 */
public class JailBatonItem extends Item {

    public JailBatonItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // Only the server acts; on the client the call returns PASS so vanilla handling goes on.
        if (player.level().isClientSide || !(player instanceof ServerPlayer admin)) {
            return InteractionResult.PASS;
        }
        // Holder permission is checked before the target type, so a holder without the permission
        // gets the message even when clicking a non-player mob.
        if (!AdminPermissions.JAIL.check(admin)) {
            admin.sendSystemMessage(Component.translatable("aap.baton.no_perm").withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }
        if (!(target instanceof ServerPlayer victim)) return InteractionResult.PASS;

        if (victim.getUUID().equals(admin.getUUID())) {
            admin.sendSystemMessage(Component.translatable("aap.baton.no_self").withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }
        // Anyone who holds the jail permission themselves cannot be jailed with the baton.
        if (AdminPermissions.JAIL.check(victim)) {
            admin.sendSystemMessage(Component.translatable("aap.baton.no_staff").withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }
        if (!JailManager.getInstance().hasJailLocation()) {
            admin.sendSystemMessage(Component.translatable("aap.jail.no_location").withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }

        // Config minutes times 60,000 ms, so 30 minutes becomes 1,800,000 ms; the long literal
        // keeps the product in long arithmetic.
        long durationMs = AdminConfig.get().jailDefaultMinutes * 60_000L;
        // Resolved to plain text here on the server, so the jail record stores a string rather
        // than a translation key.
        String reason = Component.translatable("aap.baton.reason").getString();
        JailManager.getInstance().jail(victim, admin.getGameProfile().getName(), reason, durationMs, admin.serverLevel().getServer());

        admin.sendSystemMessage(Component.translatable("aap.jail.success",
                victim.getDisplayName(), TimeFormat.duration(durationMs))
                .withStyle(ChatFormatting.GREEN));
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("aap.baton.tooltip.line1").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("aap.baton.tooltip.line2").withStyle(ChatFormatting.DARK_GRAY));
        super.appendHoverText(stack, context, tooltip, flag);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Always shows the enchantment glint, whatever the stack's data.
        return true;
    }
}
